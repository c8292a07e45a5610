/*
 * Reads text assets and shows them in a custom dialog. showUserPrivate loads the asset through
 * initAssets, which decodes it with getString, then puts the title and body into an inflated
 * layout shown inside an AlertDialog.
 */
package com.zallavel.lib_commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallavel.view.commons.DialogCancelListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class UserUtils {


    /**
     * Decodes the stream as UTF-8 one line at a time and adds a newline after every line. CRLF
     * endings therefore become LF, and non-empty output always ends with a newline; for example
     * "a\r\nb" gives "a\nb\n". An empty stream gives an empty string, and an IOException partway
     * through returns whatever was read so far.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String initAssets(Activity act, String name) {
        // try-with-resources closes the asset stream on both success and failure; if the asset
        // can't be opened, the error is logged and null is returned.
        try (InputStream is = act.getAssets().open(name)) {
            return getString(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void showUserPrivate(Activity context, String fileName, String title) {
        String content = initAssets(context, fileName);
        //创建一个自定义对话框
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_xieyi_yinsi_style, null);
        TextView tv_title = dialogView.findViewById(R.id.tv_title);
        tv_title.setText(title);
        TextView tv_content = dialogView.findViewById(R.id.tv_content);
        tv_content.setText(content);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(params);
        // Clears the window background so only the inflated layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogView.findViewById(R.id.tv_cancle).setOnClickListener(new DialogCancelListener(dialog));

    }
}
