/*
 * Hosts a DirectoryFragment file browser between a title text, a select button and a back button.
 * The activity reacts to the fragment only through the delegate it installs: the title follows the
 * fragment's updates, and the select button is enabled or disabled by the isDir callback. Picking
 * a file opens it with an intent built by MyIntent. The back key and the back button both ask the
 * fragment to go up a level first.
 */
package com.velraria;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogActivity extends AppCompatActivity {
    private TextView textView;
    private DirectoryFragment mDirectoryFragment;
    private Button selectButton, backButton;

    @Override
    public void onBackPressed() {
        /**
         * back operator
         */
        if (mDirectoryFragment.onBackPressed_()) {
            // The activity closes only when the fragment's own back handling returns true.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog);
        textView = findViewById(R.id.text);
        selectButton = findViewById(R.id.button_1);
        backButton = findViewById(R.id.button_2);
        // after a recreation the restored fragment is the one shown: it gets the delegate
        mDirectoryFragment = (DirectoryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        // On a first start there is no restored fragment, so a new one is created and added below.
        if (mDirectoryFragment == null)
            mDirectoryFragment = new DirectoryFragment();
        mDirectoryFragment.setDelegate(new DirectoryFragment.DocumentSelectActivityDelegate() {
            @Override
            public void didSelectFiles(DirectoryFragment activity, ArrayList<String> files) {
                // Only the first selected path is shown and opened; the rest of the list is
                // ignored.
                mDirectoryFragment.showErrorBox(files.get(0));
                Intent intent = MyIntent.getTextFileIntent(files.get(0), false);
                startActivity(intent);
            }

            @Override
            public void startDocumentSelectActivity() {

            }

            @Override
            public void updateToolBarName(String name) {
                textView.setText(name);
            }

            @Override
            public void isDir(boolean flag) {
                selectButton.setEnabled(flag);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is ignored here, so this button never closes the activity, even at
                // the top level.
                mDirectoryFragment.onBackPressed_();
            }
        });
        // A fragment restored by the manager is already added, and adding it again would throw.
        if (!mDirectoryFragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, mDirectoryFragment);
            transaction.commit();
        }
    }
}
