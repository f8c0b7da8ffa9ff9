// Stand-in for the Facebook SDK's LoginManager: sign-in runs as a screen started for a result. A
// RESULT_OK that carries the user's id and token signs in; RESULT_CANCELED cancels; any other
// result is an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final int REQUEST_CODE = 64206;

    private static LoginManager instance = null;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                if (resultCode != Activity.RESULT_OK || userId == null || token == null) {
                    callback.onError(new FacebookException("Sign-in returned no user"));
                    return true;
                }
                AccessToken accessToken = new AccessToken(token, userId);
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        // Starts an intent for ACTION_LOGIN, so some activity must answer it; the SDK instead
        // opens its own sign-in screen or the Facebook app.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Clears only the token; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
