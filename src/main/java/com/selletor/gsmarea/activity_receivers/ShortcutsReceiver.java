/*
 * Routes a shortcut launch by reading the "whichTab" extra. When both external-storage read and
 * write permissions are granted, the value is forwarded to MainActivity with a SHORTCUT action;
 * otherwise Splash opens. Each activity started here runs in a new task, leaves no history and
 * stays out of recents, and this screen finishes right after.
 */
package com.selletor.gsmarea.activity_receivers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.stock.core.Splash;

public class ShortcutsReceiver extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only "image" and "video" are matched below; any other value starts nothing and leaves
        // this activity open.
        String whichTab = getIntent().getExtras().getString("whichTab");
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both permissions must be granted. If either is denied, the tab value is ignored and
        // Splash opens instead.
        if(readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED){
            if (whichTab.equals("image")){
                try{
                    Intent i = new Intent(this, MainActivity.class);
                    // The action plus the same "whichTab" value tell MainActivity which tab to
                    // show; the video branch below differs only in this extra.
                    i.setAction("com.statussaverteam.statussaver.SHORTCUT");
                    i.putExtra("whichTab", "image");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                    // Finishing after the start, together with NO_HISTORY, keeps this pass-through
                    // screen off the back stack.
                    finish();
                }catch (Throwable e){
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            if (whichTab.equals("video")){
                try {
                    Intent i = new Intent(this, MainActivity.class);
                    i.setAction("com.statussaverteam.statussaver.SHORTCUT");
                    i.putExtra("whichTab", "video");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                    finish();
                }catch (Throwable e){
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
        }
        else{
            /** One of the permissions is missing,
             * so open the Splash instead.
             */
            try {
                startActivity(new Intent(this, Splash.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                finish();
            }catch (Throwable e){
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
}
