package cl.mc3d.phoenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Opens the system document picker for the types in "phoenix.mimeTypes" and returns the picked
 * document's Uri as its result, or a cancelled result.
 */
public class PhoenixFilePickerActivity extends Activity {
    private static final String TAG = "PhoenixFilePicker";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the picker is already open.
        if (savedInstanceState != null) return;

        String[] mimeTypes = getIntent().getStringArrayExtra("phoenix.mimeTypes");
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(mimeTypes != null && mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes != null && mimeTypes.length > 1) {
            pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        pick.putExtra(Intent.EXTRA_TITLE, getIntent().getStringExtra(Intent.EXTRA_TITLE));
        try {
            startActivityForResult(pick, REQUEST_PICK);
        } catch (Exception e) {
            Log.e(TAG, "Could not open the document picker", e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent result = new Intent();
            result.setData(data.getData());
            // Passes on the picker's grants so the caller can read (and persist) the document.
            result.addFlags(data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
