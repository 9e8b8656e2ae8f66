/*
 * Lets the user pick photos for a slideshow. onCreate resets the shared selection state and reads
 * every MediaStore image large enough to list into FolderRegistry. It then shows one folder at a
 * time in a three-column grid, chosen through a spinner. Done turns SelectionManager.selectedPaths
 * into AdManager.slides by looking each path up in imagesByPath, then opens ArrangeImageScreen;
 * back goes to HomeScreen. Both exits call finish, so this screen is not kept behind the next one.
 */
package quanomex;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ph.talrolor.moviemaker.ArrangeImageScreen;
import ph.talrolor.moviemaker.HomeScreen;
import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.utils.AdManager;
import quanomex.h.FolderItem;
import quanomex.h.FolderRegistry;
import quanomex.h.ImageItem;
import quanomex.h.SelectionManager;

public class ImagesSelectorActivity extends AppCompatActivity implements ItemClickListener, FolderSelectListener, View.OnClickListener {

    /**
     * Holds the images of the folder on show. The grid adapter holds this same list, so it is
     * refilled in place rather than replaced.
     */
    private final ArrayList<ImageItem> shownImages = new ArrayList<>();
    /**
     * Maps each listed path to its item so Done can turn selected paths back into items; every
     * loadImages call rebuilds it.
     */
    private final HashMap<String, ImageItem> imagesByPath = new HashMap<>();
    private ImageAdapter adapter;
    private Button backButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_selector);
        backButton = findViewById(R.id.selector_back);
        doneButton = findViewById(R.id.selector_done);
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // a new pick starts with nothing selected
        SelectionManager.selectedPaths.clear();
        SelectionManager.clearImages();
        AdManager.imageItems.clear();
        loadImages();

        RecyclerView grid = findViewById(R.id.selector_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter must exist before onFolderSelected is first called below, because that
        // method notifies it.
        adapter = new ImageAdapter(this, shownImages, this);
        grid.setAdapter(adapter);

        ArrayList<String> folderNames = new ArrayList<>();
        // Spinner labels follow the order of FolderRegistry.folders, for example "Camera (12)", so
        // a spinner position is also a folder index.
        for (FolderItem folder : FolderRegistry.folders) {
            folderNames.add(folder.folderName + " (" + folder.getImageCount() + ")");
        }
        ArrayAdapter<String> folderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, folderNames);
        folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner folderSpinner = findViewById(R.id.selector_folders);
        folderSpinner.setAdapter(folderAdapter);
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onFolderSelected(FolderRegistry.folders.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the first folder, "All", at once. loadImages always registers it first, so get(0)
        // has an entry even when no images are found.
        onFolderSelected(FolderRegistry.folders.get(0));
    }

    /** Reads the device's images, newest first, into FolderRegistry: "All" first, then one folder per parent directory. */
    private void loadImages() {
        // Rebuilds the registry and the path map from scratch on every call.
        FolderRegistry.clearFolders();
        imagesByPath.clear();
        // "All" has path "" and id 0 until the scan ends; it then takes the newest image's id.
        FolderItem all = new FolderItem("All", "", 0);
        FolderRegistry.addFolder(all);
        // Sorted by DATE_ADDED descending, so each folder's images, and the id it takes, come
        // newest first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                long time = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                File file = new File(path);
                // SelectorConfig.sizeLimit is the smallest file size (bytes) an image must have to be listed
                if (file.length() < SelectorConfig.sizeLimit) {
                    // A skipped file goes into no folder, not even "All", and not into
                    // imagesByPath.
                    continue;
                }
                ImageItem item = new ImageItem(name, path, time, id);
                File dir = file.getParentFile();
                // Folders are keyed by the parent directory's absolute path, so two directories
                // with the same name stay separate.
                FolderItem folder = FolderRegistry.findFolder(dir.getAbsolutePath());
                if (folder == null) {
                    // A new folder takes the id of its first image, which by the sort order is its
                    // newest.
                    folder = new FolderItem(dir.getName(), dir.getAbsolutePath(), id);
                    FolderRegistry.addFolder(folder);
                }
                folder.addImage(item);
                all.addImage(item);
                imagesByPath.put(path, item);
            }
            cursor.close();
        }
        // With no images, "All" keeps id 0.
        if (!all.images.isEmpty()) {
            all.folderId = all.images.get(0).id;
        }
    }

    @Override
    public void onFolderSelected(FolderItem folder) {
        // Stores the folder together with its position; indexOf gives -1 for a folder that is not
        // in the registry.
        FolderRegistry.setSelectedFolder(folder, FolderRegistry.folders.indexOf(folder));
        shownImages.clear();
        shownImages.addAll(folder.images);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(ImageItem item) {
        // The flag is cleared right after the toast, so each time it is set the message shows
        // once.
        if (SelectionManager.limitReached) {
            Toast.makeText(this, "You can select up to " + SelectorConfig.maxCount + " photos", Toast.LENGTH_SHORT).show();
            SelectionManager.limitReached = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            onBackPressed();
        } else if (view == doneButton) {
            // An empty selection keeps the user on this screen with a toast.
            if (SelectionManager.selectedPaths.isEmpty()) {
                Toast.makeText(this, "Please select at least one photo", Toast.LENGTH_SHORT).show();
                return;
            }
            // the slides in the order the images were picked
            AdManager.slides.clear();
            // Each selected path is looked up in the map built by loadImages.
            for (String path : SelectionManager.selectedPaths) {
                AdManager.slides.add(imagesByPath.get(path));
            }
            startActivity(new Intent(getApplicationContext(), ArrangeImageScreen.class));
            // The picker is finished, so it is not left under the arrange screen.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always starts HomeScreen and closes the picker.
        startActivity(new Intent(getApplicationContext(), HomeScreen.class));
        finish();
    }
}
