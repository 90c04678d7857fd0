package com.velraria;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.os.EnvironmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists one folder: folders first (marked with a trailing '/'), then files, each sorted by name.
 * Without a start folder it lists the storage roots.
 */
public class DirectoryFragment extends Fragment {
    public interface DocumentSelectActivityDelegate {
        void didSelectFiles(DirectoryFragment activity, ArrayList<String> files);

        void startDocumentSelectActivity();

        void updateToolBarName(String name);

        void isDir(boolean flag);
    }

    private static final String ROOTS_TITLE = "Storage";
    private DocumentSelectActivityDelegate delegate;
    // folder shown; null while the storage roots are shown
    private File currentDir;
    private boolean useHistory = true;
    // folders left by opening another one; null stands for the roots list
    private final ArrayList<File> history = new ArrayList<>();
    private final ArrayList<File> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setDelegate(DocumentSelectActivityDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The folder to start in; call before the fragment is added.
     */
    public void setCurrentDir(File dir) {
        currentDir = dir;
    }

    public File getCurrentDir() {
        return currentDir;
    }

    /**
     * false: opening folders records no steps, so onBackPressed_ leaves at once.
     */
    public void setUseHistory(boolean useHistory) {
        this.useHistory = useHistory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = items.get(position);
                // every row of the roots list is a folder
                if (currentDir == null || file.isDirectory()) {
                    File old = currentDir;
                    if (listDir(file) && useHistory) {
                        history.add(old);
                    }
                } else {
                    ArrayList<String> files = new ArrayList<>();
                    files.add(file.getAbsolutePath());
                    delegate.didSelectFiles(DirectoryFragment.this, files);
                }
            }
        });
        if (currentDir == null || !listDir(currentDir)) {
            listRoots();
        }
        return listView;
    }

    /**
     * Steps back to the previous folder and returns false; true when there is nothing left.
     */
    public boolean onBackPressed_() {
        if (history.isEmpty()) {
            return true;
        }
        File prev = history.remove(history.size() - 1);
        if (prev == null || !listDir(prev)) {
            listRoots();
        }
        return false;
    }

    public void showErrorBox(String error) {
        new AlertDialog.Builder(getActivity())
                .setMessage(error)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows dir; an unreadable one shows an error box, leaves the list as it is and gives false.
     */
    private boolean listDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            showErrorBox("Cannot open " + dir.getAbsolutePath());
            return false;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        currentDir = dir;
        items.clear();
        adapter.clear();
        for (File f : files) {
            items.add(f);
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        delegate.updateToolBarName(dir.getAbsolutePath());
        delegate.isDir(true);
        return true;
    }

    /**
     * Shows the primary external storage and any other mounted storage roots.
     */
    private void listRoots() {
        currentDir = null;
        items.clear();
        adapter.clear();
        addRoot(Environment.getExternalStorageDirectory());
        // app folders on each volume look like <root>/Android/data/<package>/files
        for (File f : getActivity().getExternalFilesDirs(null)) {
            if (f != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(f))) {
                String path = f.getAbsolutePath();
                int i = path.indexOf("/Android/");
                addRoot(i > 0 ? new File(path.substring(0, i)) : f);
            }
        }
        delegate.updateToolBarName(ROOTS_TITLE);
        delegate.isDir(false);
    }

    private void addRoot(File root) {
        if (root != null && !items.contains(root)) {
            items.add(root);
            adapter.add(root.getAbsolutePath() + "/");
        }
    }
}
