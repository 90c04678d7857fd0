package com.velraria;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * ACTION_VIEW intents that open a file (or URL) in another app.
 */
public class MyIntent {
    /**
     * paramBoolean true: param is a URL string, else a file path.
     */
    public static Intent getTextFileIntent(String param, boolean paramBoolean) {
        Uri uri = paramBoolean ? Uri.parse(param) : Uri.fromFile(new File(param));
        return viewIntent(uri, "text/plain");
    }

    public static Intent getVideoFileIntent(String param) {
        return viewIntent(Uri.fromFile(new File(param)), "video/*");
    }

    public static Intent getImageFileIntent(String param) {
        return viewIntent(Uri.fromFile(new File(param)), "image/*");
    }

    private static Intent viewIntent(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        return intent;
    }
}
