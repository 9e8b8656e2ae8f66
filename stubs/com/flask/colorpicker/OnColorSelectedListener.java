// Stand-in for the color picker library (com.github.QuadFlask:colorpicker), which no registry here serves.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
