/*
 * Hosts a DirectoryFragment file browser that starts in the directory given by the "path" extra,
 * or in the directory saved before the activity was recreated. Tapping a video or image file opens
 * it in an external viewer. The select button, enabled only while a directory is shown, returns
 * that directory as "videoPath" with result code 1. Both back paths move up through the fragment's
 * directories and close the screen only when it reports nothing left.
 */
package com.lansarix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velraria.DirectoryFragment;
import com.velraria.MyIntent;
import com.lansarix.R;

import java.io.File;
import java.util.ArrayList;

public class Explorer extends AppCompatActivity {
    private DirectoryFragment mDirectoryFragment;
    private Button selectButton;
    private Button backButton;
    private TextView textView;
    /**
     * Last path reported by the fragment; saved under "oldPath" so a recreated activity reopens
     * the same directory.
     */
    private String currentPath = null;

    @Override
    public void onBackPressed() {
        if (mDirectoryFragment.onBackPressed_()) {
            super.onBackPressed();
        }//else系统默返回fragment的目录
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate and then cleared, so super.onCreate restores nothing from the
        // bundle, including earlier fragments, and the fragment added below is built fresh from
        // currentPath.
        if (savedInstanceState != null) {
            if (savedInstanceState.size() != 0) {
                currentPath = savedInstanceState.getString("oldPath");
                savedInstanceState.clear();
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);
        textView = findViewById(R.id.text_path);
        selectButton = findViewById(R.id.button_1);
        backButton = findViewById(R.id.button_2);
        mDirectoryFragment = new DirectoryFragment();
        String path = getIntent().getStringExtra("path");
        // A missing or empty extra leaves the fragment's own starting directory and history
        // setting untouched.
        if (path != null) {
            if (!path.equals("")) {
                if (currentPath != null && !currentPath.equals("")) {
                    mDirectoryFragment.setCurrentDir(new File(currentPath));
                } else {
                    mDirectoryFragment.setCurrentDir(new File(path));
                }
                mDirectoryFragment.setUseHistory(false);
            }
        }
        mDirectoryFragment.setDelegate(new DirectoryFragment.DocumentSelectActivityDelegate() {

            @Override
            public void startDocumentSelectActivity() {
            }

            @Override
            public void didSelectFiles(DirectoryFragment activity, ArrayList<String> files) {
                // Only the first selected file is used. The extension is matched on a lower-cased
                // copy, so "CLIP.MP4" opens as video; other extensions do nothing.
                String string = files.get(0).toLowerCase();
                if (string.endsWith(".avi") || string.endsWith(".mp4")) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri contentUri = FileProvider.getUriForFile(Explorer.this,
                                "com.urctronics.fileprovider.raspberry", new File(files.get(0)));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(contentUri, "video/*");
                        startActivity(intent);
                    } else {
                        startActivity(MyIntent.getVideoFileIntent(files.get(0)));
                    }
                } else if (string.endsWith(".jpg") || string.endsWith(".png") || string.endsWith(".gif") ||
                        string.endsWith(".jpeg")) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri contentUriImage = FileProvider.getUriForFile(Explorer.this,
                                "com.urctronics.fileprovider.raspberry", new File(files.get(0)));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(contentUriImage, "image/*");
                        startActivity(intent);
                    } else {
                        startActivity(MyIntent.getImageFileIntent(files.get(0)));
                    }
                }
            }

            @Override
            public void updateToolBarName(String path) {
                textView.setText(path);
                currentPath = path;
            }

            @Override
            public void isDir(boolean isDir) {
                selectButton.setEnabled(isDir);
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns the directory currently shown, not a selected file.
                intent.putExtra("videoPath", mDirectoryFragment.getCurrentDir().getAbsolutePath());
                // Uses result code 1 rather than RESULT_OK, so the caller must check for 1.
                setResult(1, intent);
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDirectoryFragment.onBackPressed_()) {
                    finish();
                }
            }
        });
        // Added only after the delegate and start directory are set, so the fragment starts with
        // both in place.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment, mDirectoryFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("oldPath", currentPath);
        super.onSaveInstanceState(outState);
    }
}
