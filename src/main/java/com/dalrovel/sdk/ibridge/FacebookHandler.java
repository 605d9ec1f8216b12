/*
 * Wraps the Facebook Android SDK for one host Activity, covering login, a profile fetch, game
 * requests and link, photo, video or album sharing, and reports outcomes to a single registered
 * listener as named string events. The constructor initializes the SDK and registers callbacks on
 * the shared m_CallbackManager, so the host must forward its onActivityResult here for login,
 * request and share results to arrive. The share methods lazily create one ShareDialog and keep
 * the latest hashtag in m_ShareHashtag. Album sharing takes two steps: ShareFromAlbum stores the
 * hashtag and launches a picker, and onActivityResult hands the picked Uri to
 * ShareFromAlbumResult, which reuses that stored hashtag.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookHandler {

	/**
	 * Event names sent to the listener. EVENT_FB_LOGIN carries no params, EVENT_FB_INVITE carries
	 * one colon-terminated id string, and EVENT_FB_SHARE_SUCCESS carries the post id or "".
	 */
	public static final String EVENT_FB_LOGIN = "FBLogin";
	public static final String EVENT_FB_INVITE = "FBInviteData";
	public static final String EVENT_FB_SHARE_SUCCESS = "FBShareSuccess";
	
	/**
	 * Messages shown by ShowShareDialogErr in an OK-only dialog.
	 */
	public static final String FB_SHARE_ERR_NOAPP = "FB APP required!";
	public static final String FB_SHARE_ERR_NOTFOUND = "File not found.";
	public static final String FB_SHARE_ERR_INVALIDFILE = "File not supported.";

	/**
	 * Values of _nType accepted by ShareHandle; any other value makes it do nothing.
	 */
	public static final int SHARE_URL = 0;
	public static final int SHARE_IMG = 1;
	public static final int SHARE_PICK = 2;

	public static final int RESULT_LOAD_IMG = 0;

	static final String TAG = "FacebookHandler";
	
	public Button m_FBLoginBtn;

	public Activity m_MainAC;
	public CallbackManager m_CallbackManager;
	/**
	 * Both stay "" until LoginProcess copies them from the current access token; LogOut leaves
	 * them as they are.
	 */
	public String m_FBID = "";
	public String m_FBToken = "";

	/**
	 * Only one listener is held at a time.
	 */
	OnEventListener m_OnEventListener = null;
	public static interface OnEventListener
	{
		void onEventCall(String _pcEvent, Object... _params);
	}

	/**
	 * Replaces any earlier listener; passing null stops all event delivery.
	 */
	public void setOnEventListener(OnEventListener _onEventListener)
	{
		if (m_OnEventListener != null)
			m_OnEventListener = null;

		m_OnEventListener = _onEventListener;
	}
	/**
	 * When no listener is set, the event is dropped without any log.
	 */
	void notifyOnEventListener(String _pcEvent, Object... _params){
		if (m_OnEventListener != null)
			m_OnEventListener.onEventCall(_pcEvent, _params);
	}
	LoginManager		m_LoginManager;
	AccessTokenTracker	m_AccessTokenTracker;
	ProfileTracker		m_ProfileTracker;
	/**
	 * The SDK is initialized before the login manager, trackers and app-link fetch are created, so
	 * those calls run against an initialized SDK.
	 */
	public FacebookHandler(Activity _ac)
	{
		FacebookSdk.sdkInitialize(_ac);
		JFBAppEvent.Init(_ac);
		m_MainAC = _ac;
		m_CallbackManager = CallbackManager.Factory.create();

		m_LoginManager = LoginManager.getInstance();
		// Login results reach this callback only when the host forwards onActivityResult. On
		// success, LoginProcess reads the current token again rather than using the one in the
		// result. Cancel and error are only logged, so the listener gets no event when login
		// fails.
		m_LoginManager.registerCallback(m_CallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.i(TAG, "Login Success");
				//Read Auth
				final AccessToken accesstoken = loginResult.getAccessToken();
				if( accesstoken != null ){
					LoginProcess();
				}
				else{
					Log.i(TAG, "Login Success! But AccessToken = null!");
				}
			}

			@Override
			public void onCancel() {
				Log.i(TAG, "Login cancel");
			}

			@Override
			public void onError(FacebookException exception) {
				Log.i(TAG, "Login error: " + exception.getLocalizedMessage());
			}
		});

		// Both trackers have empty handlers; they are kept in fields so onDestroy can stop them.
		m_AccessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
			}
		};

		m_ProfileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
			{
			}
		};

		// The deferred app link is fetched asynchronously and only logged when present.
		AppLinkData.fetchDeferredAppLinkData( m_MainAC, new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
						if ( appLinkData != null ) {
							Log.i(TAG, "FB appLinkData: " + appLinkData.toString() );
						}
					}
				}
		);

		Log.d(TAG, "FacebookHandler Create! Version: " + FacebookSdk.getSdkVersion() );
		
		// Logs the app's signing key hashes each time a handler is built.
		CheckKeyHash();
	}
	/////////////////////////////////////////////////////////////////////////////////////
	// * Facebook Call Back * //
	/////////////////////////////////////////////////////////////////////////////////////
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_CallbackManager == null) {
			Log.i(TAG, "m_CallbackManager == null");
		} else {
			// The SDK callbacks registered on m_CallbackManager run first. Only then is the
			// album-picker result checked, and only when it returned RESULT_OK with the album
			// request code.
			m_CallbackManager.onActivityResult(requestCode, resultCode, data);
			Log.i(TAG, String.format("onActivityResult - requestCode:%d resultCode:%d", requestCode, resultCode) );

			if (resultCode == Activity.RESULT_OK) {
				// 6012: request code of the album picker started in ShareFromAlbum
				if (XlAccountAPI.FB_SHARE_REQUEST_CODE == requestCode) {
					Uri selectedFile = data.getData();
					ShareFromAlbumResult(selectedFile);
				}
			}
		}
	}

	/**
	 * Call this from the Activity's onDestroy so the trackers stop listening.
	 */
	public void onDestroy(){
		if (m_AccessTokenTracker != null) {
			m_AccessTokenTracker.stopTracking();
		}
		if (m_ProfileTracker != null) {
			m_ProfileTracker.stopTracking();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// * FB Login * //
	/////////////////////////////////////////////////////////////////////////////////////
	public void LoginProcess(){
		// Both Login paths and the login callback end here. Without a current token it returns
		// with no event; otherwise it caches the token and user id before firing EVENT_FB_LOGIN,
		// so the listener can read m_FBID and m_FBToken at once.
		final AccessToken accesstoken = AccessToken.getCurrentAccessToken();
		if (accesstoken == null) {
			Log.i(TAG, "LoginProcess() accesstoken = null");
			return;
		}
		m_FBToken = accesstoken.getToken();
		m_FBID = accesstoken.getUserId();
		Log.i(TAG, "access token received");
		Log.i(TAG, "user id:" + m_FBID);
		//Notice Game Player Status
		notifyOnEventListener(EVENT_FB_LOGIN);
	}

	public void Login(){
		
		
		// An existing token skips the login dialog and fires EVENT_FB_LOGIN at once.
		if( isLogin() ){
			Log.i(TAG, "FB Login!");
			LoginProcess();
		}
		else{
			// The default is public_profile alone. A string-array resource named
			// x_fb_permission_array replaces it when present; getIdentifier returns 0 when the
			// resource is absent. For example, a two-entry array logs a size of 2.
			List<String> permissions = Arrays.asList(new String[] { "public_profile" });

			Resources resources = m_MainAC.getResources();
			int nResID = resources.getIdentifier("x_fb_permission_array", "array", m_MainAC.getPackageName());

			if(nResID != 0){
				String[] values= resources.getStringArray(nResID);
				permissions = Arrays.asList(values);
			}

			m_LoginManager.logInWithReadPermissions(m_MainAC, permissions);
			Log.i(TAG, "FB logInWithReadPermissions! " + permissions.size() );
		}
	}

	public void LogOut(){
		Log.i(TAG, "FB Logout!");
		if( m_LoginManager != null ){
			m_LoginManager.logOut();
		}
	}


	/**
	 * Logged in means only that the SDK holds a current access token; its expiry is not checked
	 * here.
	 */
	public boolean isLogin(){
		if( AccessToken.getCurrentAccessToken() != null )
			return true;
		else
			return false;
	}

	/**
	 * Sends an asynchronous Graph "me" request limited to the id, name and link fields. The
	 * results are only logged, not stored or sent as events. With no token it does nothing.
	 */
	public void GetPersionData(){
		if( AccessToken.getCurrentAccessToken() != null ){
			GraphRequest request = GraphRequest.newMeRequest( AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback(){
				@Override
				public void onCompleted(JSONObject object, GraphResponse response){
					// A failed request (no network, expired token) answers with a null object.
					if (object == null) {
						return;
					}
					Log.i(TAG, object.optString("name"));
					Log.i(TAG, object.optString("link"));
					Log.i(TAG, object.optString("id"));
				}
			});

			Bundle parameters = new Bundle();
	        parameters.putString("fields", "id,name,link");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////
	// * Invite Request * //
	/////////////////////////////////////////////////////////////////////////////////////
	public void AppInvitesRequest(String _Title, String _Msg){
		// A new dialog is built on each call but registered on the shared callback manager, so its
		// result also depends on onActivityResult being forwarded.
		GameRequestDialog requestDialog = new GameRequestDialog(m_MainAC);
		requestDialog.registerCallback(m_CallbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {

					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						String data = "";
						Log.i(TAG, "AppInvitesRequest - onSuccess!");
                        List<String> kRequestIDs = result.getRequestRecipients();					
                        // Each recipient id is followed by a colon, so ids "11" and "22" give
                        // "11:22:", and no recipients give "".
                        for (String sID : kRequestIDs)
                        {
    						data += sID ;
    						data += ":";
                        }
                        Log.i(TAG,"fbid=" + data );
                        notifyOnEventListener(EVENT_FB_INVITE, data);
					}

					@Override
					public void onCancel() {
						Log.i(TAG, "AppInvitesRequest - onCancel!");
					}

					@Override
					public void onError(FacebookException error) {
						Log.i(TAG, "AppInvitesRequest - onError: " + error.getLocalizedMessage());
					}
				});

		GameRequestContent content = new GameRequestContent.Builder()
				.setTitle(_Title)
				.setMessage(_Msg)
				.build();

		requestDialog.show(content);
	}
	/////////////////////////////////////////////////////////////////////////////////////
	// * ShareDialog * //
	/////////////////////////////////////////////////////////////////////////////////////
	ShareDialog m_ShareDialog;
	/**
	 * Holds the hashtag built by the most recent share call; ShareFromAlbumResult reads it later,
	 * so each new share overwrites it.
	 */
	ShareHashtag m_ShareHashtag;
	public void ShareHandle(int _nType, String _pcImgPath, String _pcShareLinkUrl, String _pcHashTag, String _pcDescrition){
		// Adds the "#" here, so "sale" becomes "#sale" and an empty tag becomes "#". VideoShare
		// has no case here and uses its tag as given.
		String strtag = "#" + _pcHashTag;
		switch( _nType ){
			case SHARE_URL: {
				LinkShare(_pcShareLinkUrl, strtag, _pcDescrition);
			}
			break;

			case SHARE_IMG:{
				ImgShare( _pcImgPath, strtag );
			}
			break;

			case SHARE_PICK:{
				ShareFromAlbum(strtag);
			}
			break;
		}
	}
	/**
	 * One callback serves every share made through this dialog. Success reports the post id, or ""
	 * when the SDK gives none. Cancel and error are only logged.
	 */
	private void newShareDialog() {
		m_ShareDialog = new ShareDialog(m_MainAC);
		m_ShareDialog.registerCallback(m_CallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Log.d(TAG, "ShareDialog onSuccess. PostID: " + result.getPostId());
				if( result.getPostId() == null )
				{
					notifyOnEventListener(EVENT_FB_SHARE_SUCCESS, "");
				}
				else
				{
					notifyOnEventListener(EVENT_FB_SHARE_SUCCESS, result.getPostId());
				}
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "ShareDialog onCancel.");
			}

			@Override
			public void onError(FacebookException excetion) {
				Log.d(TAG, "ShareDialog onError: " + excetion.getLocalizedMessage());
			}
		});
	}

	public void LinkShare(String _Url, String _pcHashTag, String _pcDescrition)
	{
		if (m_ShareDialog == null) {
			newShareDialog();
		}

		// canShow is checked before anything is built; when it is false the user sees the "FB APP
		// required!" dialog instead.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			m_ShareHashtag = new ShareHashtag.Builder()
					.setHashtag(_pcHashTag)
					.build();
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(_Url))
					.setQuote(_pcDescrition)
					.setShareHashtag(m_ShareHashtag)
					.build();
			// Forces Feed mode for link shares, while the other share methods use the dialog's
			// default mode.
			m_ShareDialog.show(linkContent, ShareDialog.Mode.FEED);
		}else{
			ShowShareDialogErr(FB_SHARE_ERR_NOAPP);
		}
	}

	public void ImgShare(String _Path, String _pcHashTag)
	{
		if (m_ShareDialog == null) {
			newShareDialog();
		}

		if (ShareDialog.canShow(SharePhotoContent.class)) {

			Log.d(TAG,"ImgShare." + _Path );
			Bitmap bitmap = null;
			// The image is decoded from the file into a bitmap before the photo is built. A
			// missing file shows the not-found dialog and returns. Any other IOException is only
			// printed, and the share goes ahead with whatever decodeStream returned.
			File img = new File(_Path);
			// try-with-resources closes the stream whether decoding succeeds or throws.
			try (InputStream in = new FileInputStream(img)) {
				bitmap = BitmapFactory.decodeStream(in);
			}catch (FileNotFoundException e){
				Log.d(TAG,"ImgShare file not found. path:" + _Path );
				ShowShareDialogErr(FB_SHARE_ERR_NOTFOUND);
				e.printStackTrace();
				return;
			}catch (IOException e){
				e.printStackTrace();
			}

			SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(bitmap)
					.build();
			m_ShareHashtag = new ShareHashtag.Builder()
					.setHashtag(_pcHashTag)
					.build();
			SharePhotoContent photoContent = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.setShareHashtag(m_ShareHashtag)
					.build();

			m_ShareDialog.show(photoContent);
		}else{
			ShowShareDialogErr(FB_SHARE_ERR_NOAPP);
		}
	}

	public void VideoShare(String _Path, String _pcHashTag){
		if (m_ShareDialog == null) {
			newShareDialog();
		}

		if (ShareDialog.canShow(ShareVideoContent.class)) {
			Log.d(TAG,"VideoShare . path:" + _Path );
			// The file is not opened here; it is passed as a file Uri. Only a NullPointerException
			// raised while building the content is turned into the not-found dialog.
			try {
				File file = new File(_Path);
				Uri videoFileUri = Uri.fromFile(file);
				ShareVideo shareVideo = new ShareVideo.Builder()
						.setLocalUrl(videoFileUri)
						.build();
				m_ShareHashtag = new ShareHashtag.Builder()
						.setHashtag(_pcHashTag)
						.build();
				ShareVideoContent content = new ShareVideoContent.Builder()
						.setVideo(shareVideo)
						.setShareHashtag(m_ShareHashtag)
						.build();
				m_ShareDialog.show(content);

			}catch(NullPointerException e){
				Log.d(TAG,"VideoShare file not found. path:" + _Path );
				ShowShareDialogErr(FB_SHARE_ERR_NOTFOUND);
				e.printStackTrace();
				return;
			}
		}else{
			ShowShareDialogErr(FB_SHARE_ERR_NOAPP);
		}
	}

	/**=== Share Album  ===
	 */
	public void ShareFromAlbum(String _pcHashTag)
	{
		Intent intent = new Intent(Intent.ACTION_PICK);

		// On API 20 and later, the picker accepts any type narrowed to images and videos through
		// EXTRA_MIME_TYPES; earlier versions offer videos only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			intent.setType("*/*");
			String[] mimetypes = {"image/*", "video/*"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
		} else {
			intent.setType("video/*");
		}

		// The picker starts only when some activity can handle the intent. Otherwise nothing
		// happens and no dialog is shown.
		List<ResolveInfo> list = m_MainAC.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			// Stored now because ShareFromAlbumResult runs later from onActivityResult and
			// attaches this hashtag.
			m_ShareHashtag = new ShareHashtag.Builder()
				.setHashtag(_pcHashTag)
				.build();
			m_MainAC.startActivityForResult(intent, XlAccountAPI.FB_SHARE_REQUEST_CODE);
		}
	}


	public void ShareFromAlbumResult(Uri _selectedFile){

		// A null Uri, for example from a picker that returned no data, is reported as file not
		// found.
		if (_selectedFile == null) {
			Log.d(TAG, "selectedFile is null");
			ShowShareDialogErr(FB_SHARE_ERR_NOTFOUND);
			return;
		}

		if (m_ShareDialog == null) {
			newShareDialog();
		}

		String type = null;
		// The MIME type is first guessed from the Uri's extension, so ".../clip.mp4" gives
		// "video/mp4". When that yields nothing, as for a content Uri without an extension, the
		// content resolver is asked instead.
		String extension = MimeTypeMap.getFileExtensionFromUrl(_selectedFile.toString());
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		Log.d(TAG, "selectedFile type: " + type);

		if( type == null ){
			type = m_MainAC.getContentResolver().getType( _selectedFile );
		}

		if( type == null ){
			Log.d(TAG, "File invalid. Path: " + _selectedFile.toString());
			ShowShareDialogErr(FB_SHARE_ERR_INVALIDFILE);
		}else{
			// Only the type prefix matters: "image/png" goes to a photo share, "video/mp4" to a
			// video share, and "audio/mpeg" falls through to the invalid-file dialog.
			if( type.startsWith("image") ){
				if (ShareDialog.canShow(SharePhotoContent.class)) {
					// Picked images are passed by Uri as the image URL, while picked videos below
					// are passed as a local URL; neither file is read here.
					SharePhoto photo = new SharePhoto.Builder()
						.setImageUrl(_selectedFile)
						.build();
					SharePhotoContent photoContent = new SharePhotoContent.Builder()
						.addPhoto(photo)
						.setShareHashtag(m_ShareHashtag)
						.build();

					m_ShareDialog.show(photoContent);
				}else{
					ShowShareDialogErr(FB_SHARE_ERR_NOAPP);
				}
			}else if(type.startsWith("video") ){
				if (ShareDialog.canShow(ShareVideoContent.class)) {
						ShareVideo shareVideo = new ShareVideo.Builder()
							.setLocalUrl(_selectedFile)
							.build();
						ShareVideoContent content = new ShareVideoContent.Builder()
							.setVideo(shareVideo)
							.setShareHashtag(m_ShareHashtag)
							.build();
						m_ShareDialog.show(content);
				}else{
					ShowShareDialogErr(FB_SHARE_ERR_NOAPP);
				}
			}else{
				Log.d(TAG, "File invalid. Path: " + _selectedFile.toString());
				ShowShareDialogErr(FB_SHARE_ERR_INVALIDFILE);
			}
		}
	}

	/**
	 * Shows a dialog with an empty title whose OK button only dismisses it.
	 */
	private void ShowShareDialogErr(String _msg){
		XlUtil.GetDialog(	m_MainAC, "", _msg )
				.setPositiveButton( "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id){
							}
						} )
				.show();
	}

	/**
	 * Logs a Base64 SHA-1 digest of each signing certificate, the key hash Facebook matches
	 * against the app's registered hashes. Failures are only logged.
	 */
	public void CheckKeyHash(){
		try {
			PackageInfo info = m_MainAC.getPackageManager().getPackageInfo(m_MainAC.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "KeyHash NameNotFoundException:" + e.getLocalizedMessage() );
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "KeyHash NoSuchAlgorithmException: " + e.getLocalizedMessage());
		}
	}
}
