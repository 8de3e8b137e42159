/*
 * Displays one home-screen item as a row with desktop name, server name and icon. bind must run
 * before the getters or setBitmap, because it stores the image view, tags the view with the item
 * and sizes the icon from dimension resources. setBitmap later replaces the icon in both the view
 * and the tagged item. A context that implements ItemStateCallback is told of each bound item.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ItemLayout extends LinearLayout {
   
   private Context context; 
   private ImageView imageView;
   private Drawable drawable;
   private ItemStateCallback listener;
   
   public ItemLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      if (context instanceof ItemStateCallback)
         listener = (ItemStateCallback)context;
   }

   /**
    * icon must be an ImageView whose layout params are LinearLayout params, or the casts fail.
    */
   public void bind(View icon, HomeScreenItem item) { 
      imageView = (ImageView) icon;
      TextView desktopNameView = (TextView) this.findViewById(R.id.desktop_name);
      TextView serverNameView = (TextView) this.findViewById(R.id.server_name);
      
      if (desktopNameView != null && item.desktopName != null)
         desktopNameView.setText(item.desktopName);
      if (serverNameView != null && item.serverName != null)
         serverNameView.setText(item.serverName);
      
      drawable = (Drawable) new BitmapDrawable(this.getResources(), item.icon);
      imageView.setImageDrawable(drawable);
      ViewGroup.LayoutParams vlp = imageView.getLayoutParams();
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)vlp;
      float w = context.getResources().getDimension(R.dimen.image_width);
      float h = context.getResources().getDimension(R.dimen.image_height);
      // Dimensions are truncated to whole pixels, so 48.7 becomes 48.
      lp.width = (int)w;
      lp.height = (int)h;
      imageView.setLayoutParams(lp);
      setTag(item);
      if (null != listener)
         listener.saveItem(item);                 
   }
      
   public Drawable getDrawable() {
      return drawable;
   }

   /**
    * Reads from the tag set by bind, so it fails if bind has not run.
    */
   public Bitmap getBitmap() {
      HomeScreenItem item = (HomeScreenItem) getTag();
      return item.icon;
   }
   
   public ImageView getImageView() {
      return imageView;
   }
   
   /**
    * A null bitmap is ignored and the current icon kept.
    */
   public void setBitmap(Bitmap bitmap) {  
      if (bitmap == null)
         return;
      drawable = (Drawable) new BitmapDrawable(getResources(), bitmap);
      HomeScreenItem item = (HomeScreenItem) getTag();
      item.icon = bitmap;
      setTag(item);
      imageView.setImageDrawable(drawable);
      requestLayout();
   }      
}
