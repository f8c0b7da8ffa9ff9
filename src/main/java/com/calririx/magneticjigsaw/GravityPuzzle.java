/*
 * Hosts the Cocos2d-x game activity and connects its native code to Android services: static
 * methods called from the native side post UI work through slMainHandler, and results go back to
 * native methods queued on the GL thread with runOnGLThread. The static field me holds the
 * activity, set in onCreate, and every static helper reads it, so none of them can run before
 * onCreate. Startup looks up the advertising ID and, unless amazonVersion is set, a push
 * registration ID. onPause and onResume drive a one-second timer that reports real backgrounding,
 * and onActivityResult feeds in-app billing, the Facebook callback manager and the photo picker,
 * which scales and saves the chosen image.
 */
package com.calririx.magneticjigsaw;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sbstrm.appirater.Appirater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class GravityPuzzle extends Cocos2dxActivity {

    // System
    public static GravityPuzzle me = null;
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class, and every
     * runnable posted below runs there in posting order.
     */
    public static Handler slMainHandler = new Handler();

    /**
     * Shared by ShowProgressDialog and HideProgressDialog; null means no dialog is open, and both
     * read and write it only inside runnables posted to slMainHandler, so they never race with
     * each other.
     */
    public static ProgressDialog progress = null;

    /**
     * Holds "" until the background lookup in RequestAdvId finishes; after that it holds the ID,
     * or null when the lookup failed.
     */
    public static String advId = "";

    public GoogleCloudMessaging gcm;
    /**
     * Stays "" until registration returns, and is set back to "" when register throws an
     * IOException.
     */
    public String gcmRegId = "";

    /**
     * Passed to GoogleCloudMessaging.register as the sender ID in GenerateRegId.
     */
    public String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    static {
        Log.d("MyLog", "Loaded");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before RequestAdvId, because its background task reads me for the
        // application context.
        me = this;

        RequestAdvId();

        // amazonVersion defaults to false, so registration is skipped only when the flag was set
        // before this activity was created.
        if(!amazonVersion) {
            GenerateRegId();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if(!amazonVersion) {
        }
    }

    @Override
    protected void onStop()
    {
        if(!amazonVersion) {
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so a pause that ends within the first timer tick is cancelled
        // and never reported to the native side.
        CheckRealForeground();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Starts the background check that decides whether this pause is a real switch to another
        // app.
        CheckRealPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The null check runs inside the posted runnable, so calls made before it runs open one
     * dialog.
     */
    public static void ShowProgressDialog() {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progress == null) {
                    progress = ProgressDialog.show(me, "", "", true);
                }
            }
        });
    }

    public static void HideProgressDialog() {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.dismiss();
                    // Clearing the field lets the next ShowProgressDialog call open a fresh
                    // dialog.
                    progress = null;
                }
            }
        });
    }

    public static void ShowDialog(final String message) {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(me);

                TextView myMsg = new TextView(me);
                myMsg.setText(message);
                myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                myMsg.setTextSize(22);
                bld.setView(myMsg);

                // A null listener makes OK simply dismiss the dialog.
                bld.setNeutralButton("OK", null);
                Dialog myDlg = bld.create();
                myDlg.show();
            }
        });
    }

    public static String GetUid() {
        return DeviceID.getID();
    }

    public static void RequestAdvId() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Any failure calls AdvIdFailed and leaves adInfo null; the getId call then throws
            // NullPointerException, which is caught, so the task returns null instead of crashing.
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(me.getApplicationContext());
                } catch (IOException e) {
                    AdvIdFailed();
                } catch (Exception e) {
                    AdvIdFailed();
                }
                String advertId = null;
                try {
                    advertId = adInfo.getId();
                } catch (NullPointerException e) {
                }
                return advertId;
            }

            @Override
            protected void onPostExecute(String advertId) {
                // Runs on the UI thread; the value, null included, is stored for GetAdvId and then
                // forwarded to native code on the GL thread.
                advId = advertId;
                me.runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        me.SetAdvId(advertId);
                    }

                });
            }
        };
        task.execute();
    }

    public static String GetAdvId() {
        return advId;
    }

    public static void AdvIdFailed() {

    }

    public native void SetAdvId(String advId);

    public static String GetVersion() {
        // Returns "" when the package lookup fails, otherwise just the versionName.
        String appVersionString = "";
        PackageInfo pInfo;
        try {
            pInfo = me.getPackageManager().getPackageInfo(me.getPackageName(), 0);
            appVersionString += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersionString;
    }

    public static String GetOsString() {
        // For release 8.0 on API level 26 this gives "8.0 (26)".
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    public static String GetLangCode() {
        // Locale.toString joins language and country with an underscore, for example "en_US".
        return Locale.getDefault().toString();
    }

    // Push notifications
    public void GenerateRegId() {
        // register is a blocking network call, so it runs in doInBackground; the
        // GoogleCloudMessaging instance is created once and reused on later calls.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String localRegId = "";
                try {
                    if (me.gcm == null) {
                        me.gcm = GoogleCloudMessaging.getInstance(me.getApplicationContext());
                    }
                    me.gcmRegId = me.gcm.register(me.PROJECT_NUMBER);
                    localRegId = me.gcmRegId;
                } catch (IOException ex) {
                }
                return localRegId;
            }

            @Override
            protected void onPostExecute(String localRegId) {
                Log.d("Push token", localRegId);
                // Set again on the UI thread, so a failed registration also leaves the field as ""
                // and native code receives an empty token.
                me.gcmRegId = localRegId;
                me.runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        me.SetPushToken(localRegId);
                    }

                });
            }
        }.execute(null, null, null);

    }

    public native void SetPushToken(String pushToken);

    public static String GetPushToken() {
        // Returns "" if registration has not finished or failed.
        return me.gcmRegId;
    }

    /**
     * Schedules a one-shot broadcast to Receiver _dif seconds from now, carrying the text and JSON
     * payload as extras; for _dif 3600 it fires an hour later.
     */
    public static void RegisterLocalNotification(long _dif, String _text, String _json, int _id) {
        Log.d("APNS ", _text + " " + _dif + " " + _id);

        Intent intent = new Intent(me, Receiver.class);

        // Adding stuff
        intent.putExtra("TEXT", _text);
        intent.putExtra("DATA", _json);

        // The request code _id identifies the alarm; FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with the same code, so a new call with the same _id replaces that alarm
        // and its extras.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(me, _id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, (int) _dif);

        // Schedule the alarm!
        long firstTime = c.getTimeInMillis();

        AlarmManager am = (AlarmManager) me.getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP reads firstTime as wall-clock milliseconds and wakes the device when it
        // fires.
        am.set(AlarmManager.RTC_WAKEUP, firstTime, mAlarmSender);
    }

    public static void CancelAllNotifications() {
        NotificationManager mNM = (NotificationManager) me.getSystemService(NOTIFICATION_SERVICE);
        // Removes notifications already shown by this app; the alarms are cancelled separately
        // below.
        mNM.cancelAll();
        // A PendingIntent is matched by request code and intent, not extras, so these cancel only
        // alarms registered with _id 2 or 3.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(me.getApplicationContext(), 2, new Intent(me.getApplicationContext(), Receiver.class), 0);
        PendingIntent mAlarmSender2 = PendingIntent.getBroadcast(me.getApplicationContext(), 3, new Intent(me.getApplicationContext(), Receiver.class), 0);
        AlarmManager am = (AlarmManager) me.getApplicationContext().getSystemService(ALARM_SERVICE);
        // Cancel alarms
        am.cancel(mAlarmSender);
        am.cancel(mAlarmSender2);
    }

    // Handle pause and foreground
    public Timer backgroundChecker = null;
    /**
     * Set only by a timer tick that saw another package on top; it is what makes
     * CheckRealForeground report a return to the foreground.
     */
    public boolean wasRealPause = false;

    /**
     * Called from the timer thread; the native call is queued onto the GL thread.
     */
    public void RealPause() {
        me.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                me.NativeRealPause();
            }

        });
    }

    public native void NativeRealPause();

    public void RealForeground() {
        me.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                me.NativeRealForeground();
            }

        });
    }

    public native void NativeRealForeground();

    /**
     * Starts a timer whose first tick is 1000 ms after the pause and then repeats every 1000 ms.
     * Each tick looks at the top task: if another package is on top it stops the timer and reports
     * one real pause; if this app is still on top it keeps checking until onResume cancels it. The
     * activity monitor guards backgroundChecker for this method, CheckRealForeground and the tick.
     */
    public synchronized void CheckRealPause() {
        TimerTask backgroundCheck = new TimerTask() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Asking for one task returns at most the topmost one.
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (!tasks.isEmpty()) {
                    ComponentName topActivity = tasks.get(0).topActivity;
                    if (!topActivity.getPackageName().equals(getApplicationContext().getPackageName())) {
                        Log.d("bg timer", "in bg");
                        // A tick already running when onResume cancelled its timer sends nothing.
                        synchronized (GravityPuzzle.this) {
                            if (backgroundChecker != null) {
                                backgroundChecker.cancel();
                                backgroundChecker = null;
                                me.wasRealPause = true;
                                RealPause();
                            }
                        }
                    }
                }
            }
        };

        // Cleared at every pause, so a later resume reports foreground only if a pause was
        // reported in this cycle.
        me.wasRealPause = false;
        backgroundChecker = new Timer();
        backgroundChecker.schedule(backgroundCheck, 1000, 1000);
    }

    /**
     * Cancels any pending background check, then tells the native side the app is back only when a
     * real pause was reported; wasRealPause is not cleared here but at the next CheckRealPause.
     */
    public synchronized void CheckRealForeground() {
        if (backgroundChecker != null) {
            backgroundChecker.cancel();
            backgroundChecker = null;
        }
        if (me.wasRealPause) {
            me.RealForeground();
        }
    }


    // Customs photo selector
    public long customPhotoUid;
    public boolean customPhotoSd;
    /**
     * Request code that lets onActivityResult recognise the picker's reply.
     */
    public int photoPickerIntentId = 101;

    /**
     * The uid and sd flag are kept on the activity for onActivityResult, so a second launch before
     * the first result returns replaces them.
     */
    public static void LaunchCustomPhotoImport(long uid, boolean sd) {
        me.customPhotoUid = uid;
        me.customPhotoSd = sd;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        me.startActivityForResult(photoPickerIntent, me.photoPickerIntentId);
    }

    public native void CustomPhotoCompleted(long uid, int width, int height);

    // Linking activity result
    @Override
    protected void onActivityResult(int requestCode, int resultcode, Intent intent) {

        // The billing helper sees every result first; when it handles one, the method returns
        // before the Facebook and picker branches run.
        if (IAPWrapper.IABHelper != null) {
            // IAB
            if (IAPWrapper.IABHelper.handleActivityResult(requestCode, resultcode, intent)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultcode, intent);

        // The callback manager exists only after FacebookLogin has run.
        if (me.fbCallbackManager != null) {
            me.fbCallbackManager.onActivityResult(requestCode, resultcode, intent);
        }

        if (requestCode == me.photoPickerIntentId) {
            /// Photopicker
            if (intent != null) {
                Log.d("pic", "idButSelPic Photopicker: " + intent.getDataString());
                // The DATA column gives a file path when the content provider has one.
                Cursor cursor = getContentResolver().query(intent.getData(), null, null, null, null);
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String fileSrc = cursor.getString(idx);
                cursor.close();
                Log.d("pic:", "Picture:" + fileSrc);

                Bitmap bitmapPreview = BitmapFactory.decodeFile(fileSrc);
                if (fileSrc == null || bitmapPreview == null) {
                    // An image with no readable local file, such as a cloud one, is read from its
                    // provider.
                    try {
                        bitmapPreview = BitmapFactory.decodeStream(getContentResolver().openInputStream(intent.getData()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String basePath = Cocos2dxHelper.getCocos2dxWritablePath();
                // Every picked image is written into the pack10000 folder under the writable path.
                String imgDir = basePath + "/packs/pack10000/";

                String imgPath = "";
                String thumbPath = "";
                // For uid 42 the files are "42.jpg" and "42-thumb.jpg", or "42-sd.jpg" and
                // "42-thumb-sd.jpg" with the sd flag.
                if (!me.customPhotoSd) {
                    imgPath = me.customPhotoUid + ".jpg";
                    thumbPath = me.customPhotoUid + "-thumb.jpg";
                } else {
                    imgPath = me.customPhotoUid + "-sd.jpg";
                    thumbPath = me.customPhotoUid + "-thumb-sd.jpg";
                }

                float w = bitmapPreview.getWidth();
                float h = bitmapPreview.getHeight();
                float newW = 0;
                float newH = 0;
                float thumbW = 0;
                float thumbH = 0;

                // Landscape images fix the width at 2048 (1024 with sd) and the thumbnail height
                // at 512 (256); a 4000x2000 image gives 2048x1024 and a 1024x512 thumbnail. Small
                // images are enlarged to these sizes as well.
                if (w > h) {
                    float ratio = w / h;
                    if (!me.customPhotoSd) {
                        newW = 2048;
                        newH = (int) (newW / ratio);
                        thumbH = 512;
                        thumbW = (int) (thumbH * ratio);
                    } else {
                        newW = 1024;
                        newH = (int) (newW / ratio);
                        thumbH = 256;
                        thumbW = (int) (thumbH * ratio);
                    }
                } else {
                    // Square and portrait images fix the height at 2048 (1024) and, as in the
                    // landscape branch, the thumbnail height; a 1500x3000 image gives 1024x2048
                    // and a 256x512 thumbnail.
                    float ratio = h / w;
                    if (!me.customPhotoSd) {
                        newH = 2048;
                        newW = (int) (newH / ratio);
                        thumbH = 512;
                        thumbW = (int) (thumbH / ratio);
                    } else {
                        newH = 1024;
                        newW = (int) (newH / ratio);
                        thumbH = 256;
                        thumbW = (int) (thumbH / ratio);
                    }
                }

                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmapPreview, (int) newW, (int) newH, true);
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmapPreview, (int) thumbW, (int) thumbH, true);

                File file = new File(imgDir, imgPath);
                // Deleting first replaces any image saved earlier for the same uid.
                if (file.exists()) {
                    file.delete();
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Both files are saved as JPEG at quality 80.
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File thumbFile = new File(imgDir, thumbPath);
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }
                try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Native code receives the full-size dimensions, not the thumbnail's, and is
                // notified even if a write failed, because those exceptions are only printed.
                final int fneww = (int) newW;
                final int fnewh = (int) newH;
                me.runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        me.CustomPhotoCompleted(me.customPhotoUid, fneww, fnewh);
                    }

                });
            } else {
                Log.d("pic", "idButSelPic Photopicker canceled");
            }

        }

    }

    // Appiraters functions
    public static void AppiraterSignificantEvent() {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Appirater.userDidSignificantEvent(me);
            }
        });
    }

    public static void AppiraterLaterClicked() {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Appirater.LaterClicked(me);
            }
        });
    }

    public static void AppiraterNeverClicked() {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Appirater.NeverClicked(me);
            }
        });
    }

    public static void AppiraterRateClicked() {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is copied into Appirater before rating so it sees the current value.
                Appirater.amazonVersion = amazonVersion;
                Appirater.RateClicked(me);
            }
        });
    }

    public static void SetRaterStrings(final String _text, final String _ok, final String _later, final String _never) {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Appirater.localeText = _text;
                Appirater.localeOk = _ok;
                Appirater.localeLater = _later;
                Appirater.localeNever = _never;

                // This only ever sets Appirater's flag to true and never clears it.
                if(amazonVersion) {
                    Appirater.amazonVersion = true;
                }
            }
        });
    }

    public void ShowRaterDialog() {
        // Asks the native side, on the GL thread, to show its rating dialog.
        me.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                me.ShowRaterDialogNative();
            }

        });
    }

    public native void ShowRaterDialogNative();

    /**
     * Read by onCreate, the Appirater helpers and SendFeedback; it is false unless assigned before
     * them.
     */
    public static boolean amazonVersion = false;

    // Facebook
    private CallbackManager fbCallbackManager = null;

    public static void FacebookLogin() {
        // A new callback manager is created on each login and registered with the shared
        // LoginManager; onActivityResult forwards results to it. Only success is reported to
        // native code, while cancel and error send nothing back.
        me.fbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(me.fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final String fbId = loginResult.getAccessToken().getUserId();
                me.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        me.FacebookLogined(fbId);
                    }
                });
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });

        // Read permissions asked for in this login.
        List<String> permissionNeeds = Arrays.asList("public_profile", "email", "user_friends");
        LoginManager.getInstance().logInWithReadPermissions(me, permissionNeeds);
    }

    public static void FacebookUnlogin() {
        LoginManager.getInstance().logOut();
        me.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                me.FacebookUnlogined();
            }
        });
    }

    public static void UpdateFacebookData() {
        // With a token, requests the user's id, first name and a 200x200 picture; without one,
        // native code gets CheckFBIcon(2) instead.
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle parametersPicture = new Bundle();
            parametersPicture.putString("fields", "id,first_name,picture.width(200).height(200)");
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me",
                    parametersPicture,
                    HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        if (response.getError() == null) {
                            if (response.getJSONObject() != null) {
                                try {
                                    // The picture URL sits under picture.data.url in the response;
                                    // a missing field throws and the update is dropped without
                                    // notice.
                                    final String url = response.getJSONObject().getJSONObject("picture").getJSONObject("data").getString("url");
                                    final String name = response.getJSONObject().getString("first_name");
                                    me.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            me.UpdatedFacebookData(name, url);
                                        }
                                    });
                                } catch (Exception e) {
                                    // ToDo: add and error handler
                                }

                            }
                        }
                    }
                }
            }
            ).executeAsync();
        } else {
            me.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    me.CheckFBIcon(2);
                }
            });
        }
    }

    public static void LoadFBFriends() {
        // Without a token nothing is reported back, unlike UpdateFacebookData.
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle parametersPicture = new Bundle();
            parametersPicture.putString("fields", "id,first_name,picture.width(200).height(200)");
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/friends",
                    parametersPicture,
                    HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        if (response.getError() == null) {
                            if (response.getJSONObject() != null) {
                                try {
                                    // Only the data array of this single response is read.
                                    int num = response.getJSONObject().getJSONArray("data").length();
                                    for (int i = 0; i < num; i++) {
                                        JSONObject jsonObject = (JSONObject) response.getJSONObject().getJSONArray("data").get(i);
                                        final String url = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                                        final String name = jsonObject.getString("first_name");
                                        final String fbid = jsonObject.getString("id");
                                        // Each friend is queued as its own runnable, and
                                        // AllFriendsAdded is queued after them all; if parsing
                                        // throws partway, the friends already queued still arrive
                                        // but AllFriendsAdded is never sent.
                                        me.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                me.AddFbFriend(fbid, name, url);
                                            }
                                        });
                                    }
                                    me.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            me.AllFriendsAdded();
                                        }
                                    });
                                } catch (Exception e) {
                                    // ToDo: add and error handler
                                }

                            }
                        }
                    }
                }
            }
            ).executeAsync();
        }
    }

    public native void CheckFBIcon(int count);

    public native void FacebookLogined(String fbId);

    public native void FacebookUnlogined();

    public native void UpdatedFacebookData(String fbName, String fbData);

    public native void AddFbFriend(String fbId, String fbName, String fbData);

    public native void AllFriendsAdded();

    // Send feedback
    public static void SendFeedback(String _filePath) {
        // With versionName "1.2" and both flags false the subject ends "(v1.2 G)"; if the package
        // lookup fails it ends "(v G)".
        String postfix = "(v";
        PackageInfo pInfo;
        try {
            pInfo = me.getPackageManager().getPackageInfo(me.getPackageName(), 0);
            postfix += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if(amazonVersion){
            postfix += " A)";
        } else {
            if(Appirater.yandexVersion) {
                postfix += " Y)";
            } else {
                postfix += " G)";
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Magnetic Jigsaw " + postfix);
        intent.putExtra(Intent.EXTRA_TEXT, "");

        // The file is copied to a fixed name in the external cache folder so it can be attached;
        // copy errors are ignored and the chooser still opens with that path.
        File cacheDir = me.getExternalCacheDir();
        File dst = new File(cacheDir.getAbsolutePath() + "/PixWords_Info.txt");
        File src = new File(_filePath);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {

        }

        // A file: URI pointing at the copied attachment.
        Uri uri = Uri.fromFile(dst);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        me.startActivity(Intent.createChooser(intent, "Complete action using"));
    }

    public native void EnterCodeParse(String code);

    public static void ShowEnterCodeDialog(final String _title) {
        slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(me);
                builder.setTitle(_title);

                // Set up the input
                final EditText input = new EditText(me);

                // The caps flag only asks the keyboard for capitals, which is why the text is
                // uppercased again on OK.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // toUpperCase uses the default locale before the code is passed to native
                        // code on the GL thread; Cancel sends nothing.
                        final String upperCode = input.getText().toString().toUpperCase();
                        me.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                me.EnterCodeParse(upperCode);
                            }
                        });
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
    }

    public static void YandexSendEvent(String _name, String _data) {
    }

    public static void ShowInterstitial() {
    }

    public static void ShowRewardedVideo() {
    }

    public native void VideoAdCompleted();

    public native void SetVideoAdAvailable();
}
