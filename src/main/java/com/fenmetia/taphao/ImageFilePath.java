package com.fenmetia.taphao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class ImageFilePath {
    /** The file path of a picked image: a file: Uri's path, or the MediaStore DATA column. */
    public static String getPath(Context context, Uri uri) {
        // A file: Uri already holds the path, so no query is needed.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String selection = null;
        String[] args = null;
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // a document id like "image:42" names row 42 of the media store
            selection = "_id=?";
            // Throws ArrayIndexOutOfBoundsException if the document id has no colon.
            args = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        String path = null;
        // Any other content Uri is queried as it is.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        // Null when the cursor is null or has no row.
        return path;
    }
}
