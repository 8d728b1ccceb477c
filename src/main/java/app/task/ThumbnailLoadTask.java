/*
 * Loads a contact's photo off the main thread, turns it into a circular drawable, and sets it on
 * an ImageView if the view still shows the same contact. The view's tag must hold a Long contact
 * id; a view whose tag changed meanwhile is left alone. Contacts without a lookup key or a photo
 * id get the built-in no-image icon.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import jp.norvemex.mb.amcn.R;
import app.contact.ContactInfo;
import app.contact.ContactInfoCache;
import app.contact.ContactPhotoUtil;

import java.lang.ref.WeakReference;

public class ThumbnailLoadTask extends AsyncTask<Void,Void,RoundedBitmapDrawable>{

    private long contactId;
    private String lookupKey;
    /**
     * Both context and view are weakly held so a pending task does not keep them alive; either may
     * be gone by the time it runs.
     */
    private WeakReference contextRef;
    private WeakReference viewRef;

    public ThumbnailLoadTask(Context context,long id,String key,ImageView imageView){
        contextRef = new WeakReference(context);
        contactId = id;
        lookupKey = key;
        viewRef = new WeakReference(imageView);
    }

    @Override
    protected RoundedBitmapDrawable doInBackground(Void... params) {
        return loadDrawable(params);
    }

    protected RoundedBitmapDrawable loadDrawable(Void... params){
        Bitmap bitmap = null;
        Context context = (Context) contextRef.get();
        if(context == null){
            return null;
        }
        // The cache lookup runs even for an empty key; its result is used only when the key is
        // non-empty and the contact has a photo id.
        ContactInfo ci = ContactInfoCache.getInstance().getContact(context, lookupKey);
        if(!(TextUtils.isEmpty(lookupKey)) && ci != null && ci.getPhotoId() != null){
            bitmap = ContactPhotoUtil.loadPhoto(context.getContentResolver(),ci);
        }else{
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_noimage);
        }
        // Either loader may return null; that null makes applyDrawable fall back to the no-image
        // icon.
        if(bitmap == null){
            return null;
        }else {
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            roundedBitmapDrawable.setCircular(true);
            return roundedBitmapDrawable;
        }
    }

    @Override
    protected void onPostExecute(RoundedBitmapDrawable roundedBitmapDrawable) {
        applyDrawable(roundedBitmapDrawable);
    }

    protected void applyDrawable(RoundedBitmapDrawable roundedBitmapDrawable){
        super.onPostExecute(roundedBitmapDrawable);
        ImageView imageView = (ImageView) viewRef.get();
        // The tag check skips views rebound to another contact while loading; the tag must be a
        // non-null Long for this cast to work.
        if(imageView != null && ((Long)imageView.getTag()).longValue() == contactId){
            if(roundedBitmapDrawable != null){
                imageView.setImageDrawable(roundedBitmapDrawable);
            }else{
                imageView.setImageResource(R.drawable.icon_noimage);
            }
        }
    }
}
