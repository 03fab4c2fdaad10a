package com.quabetra.spider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.quabetra.spider.game.Probe;
import com.quabetra.spider.game.Stack;

import org.junit.Test;

import java.io.FileOutputStream;

/** The start: runs the app as a user meets it, prints the dealt game and writes target/screen.png. */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        System.out.println("Game: " + text(R.id.gametitle));
        System.out.println(text(R.id.moves) + " | " + text(R.id.score) + " | " + text(R.id.time) + " | " + text(R.id.stock));
        int i = 1;
        for (Stack s : Probe.columns()) System.out.println("Column " + i++ + ": " + Probe.describe(s));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/screen.png");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
