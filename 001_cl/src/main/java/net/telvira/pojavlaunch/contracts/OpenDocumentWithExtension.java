package net.telvira.pojavlaunch.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

/** Opens the system's document picker for files of the given extensions; the result is the picked file's Uri. */
public class OpenDocumentWithExtension extends ActivityResultContract<Object, Uri> {
    private final String[] mMimeTypes;

    public OpenDocumentWithExtension(String extension) {
        this(new String[]{extension});
    }

    public OpenDocumentWithExtension(String[] extensions) {
        Set<String> mimeTypes = new LinkedHashSet<>();
        for (String extension : extensions) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // An extension Android does not know can be any type; the picker then shows every file.
            mimeTypes.add(mimeType != null ? mimeType : "*/*");
        }
        mMimeTypes = mimeTypes.toArray(new String[0]);
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Object input) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mMimeTypes.length == 1 ? mMimeTypes[0] : "*/*");
        if (mMimeTypes.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mMimeTypes);
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) return null;
        return intent.getData();
    }
}
