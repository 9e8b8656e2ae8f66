/*
 * Static picker settings; ImageAdapter reads maxCount as the selection cap.
 */
package quanomex;

import java.util.ArrayList;

public class SelectorConfig {
    public static ArrayList<String> selectedPaths = new ArrayList<>();
    public static int maxCount = 80;
    public static int sizeLimit = 50000;
}
