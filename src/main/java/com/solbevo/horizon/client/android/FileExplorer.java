/*
 * A file picker rooted at external storage: it lists a directory in a ListView, enters readable
 * directories, and returns the absolute path of a chosen file as RESULT_OK in EXTRA_FILE_PATH.
 * pathStack holds the navigation history with the shown directory on top. entries is the list the
 * adapter displays; it is refilled in place and followed by notifyDataSetChanged. On resume, and
 * on pause without a delivered result, it sends broadcasts limited to this package, with actions
 * taken from intent extras.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FileExplorer extends BaseActivity implements AdapterView.OnItemClickListener {

   private SimpleAdapter            adapter;
   /**
    * Resolved once, when the class loads.
    */
   private static final String externalStorageRoot = Environment.getExternalStorageDirectory()
                                                                 .getAbsolutePath();
   private Stack<String>            pathStack      = new Stack<String>();
   private boolean                  resultDelivered = false;

   private List<Map<String, Object>> entries        = new ArrayList<Map<String, Object>>();

   /**
    * Except at the root, the first row links back to the storage root and shows its full path. The
    * listing follows in listFiles order, which is unsorted, with a trailing slash on directories.
    * In a folder holding Rock and a.mp3, the rows are the root path, "Rock/" and "a.mp3".
    */
   private List<Map<String, Object>> listEntries(String directory) {
      List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();

      // Add file objects
      File[] list = new File(directory).listFiles();
      // list special items then contents of directory
      String name = externalStorageRoot;
      String file = externalStorageRoot;
      if (!directory.equals(file)) {
         Map<String, Object> item = new HashMap<String, Object>();
         item.put("name", name);
         item.put("file", new File(file));
         ret.add(item);
      }
      // listFiles gives null for an unreadable path or one that is not a directory, leaving just
      // the root row, or no rows at the root so the empty view shows.
      if (list == null) {
         return ret;
      }
      for (int i = 0; i < list.length; ++i) {
         File f = list[i];
         name = f.getName();
         if (f.isDirectory()) {
            name += '/';
         }

         Map<String, Object> item = new HashMap<String, Object>();
         item.put("name", name);
         item.put("file", f);
         ret.add(item);
      }
      return ret;
   }

   @Override
   public void onBackPressed() {
      // Popping removes the shown directory. An empty stack means Back was pressed at the bottom
      // of the history, so the picker closes as canceled with the import flag set and the data
      // cleared.
      pathStack.pop();
      if (pathStack.isEmpty()) {
         Intent intent = getIntent();
         intent.setData(null);
         intent.putExtra("com.solbevo.horizon.client.android.IsStartingImportToken", true);
         resultDelivered = true;
         setResult(RESULT_CANCELED, getIntent());
         finish();
      } else {
         // Otherwise the directory now on top is listed again.
         String path = pathStack.peek();
         entries.clear();
         entries.addAll(listEntries(path));
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.file_list);
      setupToolbar(true);

      ListView lv = (ListView) findViewById(android.R.id.list);
      entries.addAll(listEntries(externalStorageRoot));
      adapter = new SimpleAdapter(this, entries, R.layout.file_list_content, new String[] { "name" },
               new int[] { R.id.rowtext });

      lv.setAdapter(adapter);
      lv.setEmptyView(findViewById(android.R.id.empty));
      lv.setOnItemClickListener(this);
      // The root is pushed as the bottom of the history, matching the first listing.
      pathStack.push(externalStorageRoot);
   }

   @Override
   public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
      // The adapter was built on entries, so this is the same map listEntries produced.
      @SuppressWarnings("unchecked")
      Map<String, Object> item = (Map<String, Object>) adapter.getItem(pos);
      File file = (File) item.get("file");

      if (file.isDirectory()) {
         if (file.canRead()) {
            String path = file.getPath();
            // Choosing the root row resets the history, so Back from the root closes the picker
            // instead of replaying earlier directories.
            if (path.equals(externalStorageRoot)) {
               pathStack.clear();
            }
            pathStack.push(path);
            entries.clear();
            entries.addAll(listEntries(path));
            adapter.notifyDataSetChanged();
         } else {
            // An unreadable directory leaves the stack and listing unchanged; the dialog's OK
            // button only closes it.
            new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                     .setTitle(file.getName() + " " + getString(R.string.rsa_folder_not_read))
                     .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                     }).show();
         }
      } else {
         Intent intent = getIntent();
         intent.putExtra("EXTRA_FILE_PATH", file.getAbsolutePath());
         setResult(RESULT_OK, intent);
         intent.setData(null);
         // Marking the result as delivered stops onPause from sending the show broadcast.
         resultDelivered = true;
         finish();
      }
   }

   @Override
   public void onPause() {
      super.onPause();

      // Broadcast the show action when leaving without a result while the desktop is showing
      if (getIntent().getBooleanExtra("com.solbevo.horizon.client.android.DesktopShowing", false)
               && (resultDelivered == false)) {
         // This is sent only when the DesktopShowing extra is true and no result was delivered.
         // setPackage and the permission together narrow which receivers get it.
         Intent in = new Intent(getIntent().getStringExtra("com.solbevo.horizon.client.android.ActionShow"))
                  .setPackage(getPackageName());
         this.sendBroadcast(in, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
      }
   }

   @Override
   public void onResume() {
      // Tell the current activity to dismiss.
      Intent in = new Intent(getIntent().getStringExtra("com.solbevo.horizon.client.android.ActionDismiss"))
               .setPackage(getPackageName());
      // Sent on every resume, before the base onResume, with the dismiss action taken from the
      // intent.
      this.sendBroadcast(in, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");

      super.onResume();
   }
}
