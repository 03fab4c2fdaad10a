/*
 * Base for the app's dialogs. It removes the system title, resolves a typed callback from the
 * target fragment or else the host, and shows server errors in a Message popup. It also mirrors
 * the activity's full-screen toggle on the dialog window.
 */
package com.quabetra.spider.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quabetra.spider.Utils;
import com.quabetra.spider.server.ServerBase;

import java.net.HttpURLConnection;

public abstract class BaseDialogFragment<T> extends DialogFragment {

    public interface NoInterface {
    }

    /**
     * The target fragment if one is set, otherwise the context it is attached to. It stays null
     * only until onAttach runs.
     */
    protected T dialogCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0); // the layouts draw their own titles
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast is unchecked, so a callback that does not implement T is not caught here but
        // throws ClassCastException where a subclass calls it as T.
        dialogCallback = (T) (getTargetFragment() != null ? getTargetFragment() : context);
    }

    protected int getScreenWidth() {
        return Utils.getScreenWidth();
    }

    protected int getScreenHeight() {
        return Utils.getScreenHeight();
    }

    /**
     * Prefers the server's response text. When that is empty the message becomes the status code,
     * with a label only for 500; for example, 404 gives "404: " and 500 gives "500: Internal
     * server error". The Message is shown under the "popup" tag with a taller height on tablets.
     */
    protected void showRequestError(ServerBase request, int statusCode) {
        String message = request.getResponeString();
        if (TextUtils.isEmpty(message)) {
            message = statusCode + ": ";
            if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) message += "Internal server error";
        }
        Bundle args = new Bundle();
        args.putString("title", "Error");
        args.putString("message", message);
        args.putInt("height", Utils.getDIP(Utils.isTabletLayout() ? 240 : 200));

        Message dialog = new Message();
        dialog.setArguments(args);
        dialog.show(requireActivity().getSupportFragmentManager(), "popup");
    }

    protected void updateNavigation(boolean statusBarEnabled) {
        // requireDialog throws IllegalStateException if the dialog has not been created yet, so
        // this must be called after onCreateDialog.
        Window window = requireDialog().getWindow();
        if (statusBarEnabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
