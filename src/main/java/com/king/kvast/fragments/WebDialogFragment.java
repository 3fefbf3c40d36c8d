/*
 * Shows a web page in a full-screen dialog fragment that cannot be cancelled, with a progress bar,
 * loading text, a two-line title, a share button and a close button. newInstance puts the URL and
 * window size into the arguments and keeps the player control and close behaviour in fields;
 * addDialogFragment commits the fragment under a fixed tag onto the back stack. onCreateView looks
 * up the views, restores the saved display state, then either loads the URL or restores the
 * WebView's saved state. WebView callbacks move a small state machine through setState, which
 * shows or hides views, and onSaveInstanceState records that state for restoreState.
 */
package com.king.kvast.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.king.kvast.AndroidUtils;
import com.king.kvast.PlayerControl;
import com.king.kvast.R;
import com.king.kvast.StringUtils;
import com.king.kvast.ViewCloseType;

@Keep public class WebDialogFragment extends DialogFragment
{
   /**
    * Close type and player control live only in fields, not in the arguments, so they survive
    * configuration changes only because the fragment is retained. A fragment that the system
    * recreates after the process was killed has neither, and its close button closes it alone.
    */
   private ViewCloseType mCloseType = ViewCloseType.CLOSE_CURRENT;
   private PlayerControl mPlayerControl = null;
   private WebView mWebView = null;
   private TextView mLoadingText = null;
   private ProgressBar mProgressBar = null;
   private LinearLayout mTitleLayout = null;
   private TextView mTitleTop = null;
   private TextView mTitleBottom = null;
   private ImageView mShareButton = null;
   /**
    * setState has no branch for NOT_STARTED, so the views keep their layout defaults until a page
    * starts loading.
    */
   private WebState mState = WebState.WEB_STATE_NOT_STARTED;
   private static final String mTag = "kvast_web_view";
   private static final String CONSTANT_URL = "URL";
   private static final String CONSTANT_STATE = "STATE";
   private static final String CONSTANT_PROGRESS = "PROGRESS";
   private static final String CONSTANT_TITLE_TOP = "TOP_TITLE";
   private static final String CONSTANT_TITLE_BOTTOM = "BOTTOM_TITLE";
   private static final String CONSTANT_WIDTH = "WIDTH";
   private static final String CONSTANT_HEIGHT = "HEIGHT";
   
   /**
    * The numeric codes, not the enum, are written to the bundle under STATE, and restoreState
    * compares them back.
    */
   private enum  WebState 
   { 
      WEB_STATE_NOT_STARTED(-1),
      WEB_STATE_COMPLETE(0),
      WEB_STATE_LOADING(1),
      WEB_STATE_ERROR(2); 
      private int state;
      
      private WebState(int state) 
      { 
         this.state = state; 
      }
      
      public int state() 
      {
         return state;
      }
   };
   
   public static WebDialogFragment newInstance(PlayerControl control,
      ViewCloseType closeType, String url, int width, int height)
   {
      WebDialogFragment fragment = new WebDialogFragment();
      fragment.mPlayerControl = control;
      fragment.mCloseType = closeType;
      Bundle arguments = new Bundle();
      arguments.putString(CONSTANT_URL, url);
      arguments.putInt(CONSTANT_WIDTH, width);
      arguments.putInt(CONSTANT_HEIGHT, height);
      fragment.setArguments(arguments);
      return fragment;
   }
   
   private class InternalWebChromeClient extends WebChromeClient 
   {
      /**
       * The WebView reports progress from 0 to 100, which is passed straight to the bar.
       */
      public void onProgressChanged(WebView view, int progress) 
      {
         if (mProgressBar != null)
         {
            mProgressBar.setProgress(progress);
         }
      }
      
      @Override public void onReceivedTitle(WebView view, String title) 
      {
         super.onReceivedTitle(view, title);
         if (mTitleTop != null)
         {
            // The title is passed through the StringUtils helper with an en dash, newline, hyphen,
            // pipe and dot as delimiters before being trimmed and shown.
            title = StringUtils.fromFirstOccurenceOfAny(title, "\u2013\n-|.");
            mTitleTop.setText(title.trim());
         }
         if (mTitleBottom != null)
         {
            // The second line comes from the page's current URL, not the original one, cut with
            // the StringUtils helpers around "://" and the characters "/#?".
            String url = view.getUrl();
            url = StringUtils.fromFirstOccurenceOf(url, "://");
            url = StringUtils.toFirstOccurenceOfAny(url, "/#?");
            mTitleBottom.setText(url.trim());
         }
      }
   }
   
   private class InternalWebViewClient extends WebViewClient 
   {
      @Override 
      public boolean shouldOverrideUrlLoading(WebView view, String url) 
      {
         // Returning false keeps every link and redirect loading inside this WebView instead of
         // handing it to another app.
         return false;
      }
      
      @Override 
      public void onPageFinished(WebView view, String url) 
      {
         // onPageFinished is still called after a failed load, so this check keeps the error state
         // from being replaced by complete.
         if (mState != WebState.WEB_STATE_ERROR)
         {
            setState(WebState.WEB_STATE_COMPLETE);
         }
      }
      
      @Override 
      public void onPageStarted(WebView view, String url, Bitmap favicon) 
      {
         super.onPageStarted(view, url, favicon);
         // Progress is reset for each new page, including ones reached by links inside the dialog.
         mProgressBar.setProgress(0);
         setState(WebState.WEB_STATE_LOADING);
      }
      
      @Override 
      public void onReceivedError(WebView view, int errorCode, 
         String description, String failingUrl) 
      {
         super.onReceivedError(view, errorCode, description, failingUrl);
         setState(WebState.WEB_STATE_ERROR);
      }
   }
   
   public void addDialogFragment(Activity activity)
   {
      // Make sure the web dialog is not already added.
      Fragment fragment = activity.getFragmentManager().findFragmentByTag(
         mTag);
      if (fragment != null)
      {
         // Unlike the player dialog, plain commit() is used here, which throws if the activity has
         // already saved its state.
         activity.getFragmentManager().beginTransaction().remove(
            fragment).commit();
      }
      activity.getFragmentManager().beginTransaction().add(this, 
         mTag).addToBackStack(mTag).commit();
   }
   
   /**
    * Only complete and loading are restored. Any other saved code leaves mState unchanged, and
    * setState then reapplies it. Example: STATE 1 and PROGRESS 40 give LOADING, a bar at 40, the
    * loading text shown and share disabled.
    */
   private void restoreState(Bundle state)
   {
      if (state != null)
      {
         if (state.getInt(CONSTANT_STATE) == WebState.WEB_STATE_COMPLETE.
            state())
         {
            mState = WebState.WEB_STATE_COMPLETE;
            mTitleTop.setText(state.getString(CONSTANT_TITLE_TOP));
            mTitleBottom.setText(state.getString(CONSTANT_TITLE_BOTTOM));
         }
         else if (state.getInt(CONSTANT_STATE) == WebState.WEB_STATE_LOADING.
            state())
         {
            mState = WebState.WEB_STATE_LOADING;
            mProgressBar.setProgress(state.getInt(CONSTANT_PROGRESS));
         }
         setState(mState);
      }
   }
   
   /**
    * Each case changes only some views; anything it leaves alone keeps its previous visibility.
    */
   private void setState(WebState state)
   {
      mState = state;
      switch (mState)
      {
      case WEB_STATE_COMPLETE:
      {
         mProgressBar.setVisibility(View.INVISIBLE);
         mLoadingText.setVisibility(View.INVISIBLE);
         mTitleLayout.setVisibility(View.VISIBLE);
         // The share button is dimmed and disabled while loading and re-enabled only when a page
         // completes; an error leaves it as it was.
         mShareButton.setAlpha(1.0f);
         mShareButton.setEnabled(true);
         break;
      }
      case WEB_STATE_LOADING:
      {
         mProgressBar.setVisibility(View.VISIBLE);
         mLoadingText.setVisibility(View.VISIBLE);
         mTitleLayout.setVisibility(View.INVISIBLE);
         mShareButton.setAlpha(0.5f);
         mShareButton.setEnabled(false);
         break;
      }
      case WEB_STATE_ERROR:
      {
         mTitleLayout.setVisibility(View.INVISIBLE);
         mLoadingText.setVisibility(View.INVISIBLE);
         mProgressBar.setVisibility(View.INVISIBLE);
         break;
      }
      }
   }
   
   private void setupClickEventForButtons(View root)
   {
      root.findViewById(R.id.img_left_button).setOnClickListener(
         new View.OnClickListener() 
      {
         @Override public void onClick(View view) 
         {
            // CLOSE_CURRENT pops only the top back-stack entry. CLOSE_ALL stops the player and
            // returns to the root fragment through AndroidUtils. Any other close type makes the
            // button do nothing.
            if (mCloseType == ViewCloseType.CLOSE_CURRENT)
            {
               getActivity().getFragmentManager().popBackStack();
            }
            else if (mCloseType == ViewCloseType.CLOSE_ALL)
            {
               mPlayerControl.stop(4);
               AndroidUtils.fragmentPopToRoot(getActivity());
            }
         }
      });
      mShareButton.setOnClickListener(new View.OnClickListener()
      {
         @Override public void onClick(View view) 
         {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(
               Intent.EXTRA_SUBJECT, getString(R.string.web_dialog_share_title));
            // The shared text is the URL from the arguments, not the page the user may have
            // navigated to since.
            sendIntent.putExtra(
               Intent.EXTRA_TEXT, getArguments().getString(CONSTANT_URL));
            Intent chooser = Intent.createChooser(sendIntent, 
               getString(R.string.web_dialog_share_title));
            // The chooser is started only if some activity can handle the plain-text send, so a
            // device with none does nothing instead of throwing ActivityNotFoundException.
            if (sendIntent.resolveActivity(
               getActivity().getPackageManager()) != null)
            {
               startActivity(chooser);
            }
         }
      });
   }
   
   private void setupInternalWebClient(Bundle savedInstanceState)
   {
      // On first creation the URL is loaded; when state was saved, the WebView's history is
      // restored from the same bundle that onSaveInstanceState filled. Either way the freshly
      // inflated WebView gets the clients.
      if (savedInstanceState == null)
      {
         mWebView.loadUrl(getArguments().getString(CONSTANT_URL));
      }
      else
      {
         mWebView.restoreState(savedInstanceState);
      }
      mWebView.setWebChromeClient(new InternalWebChromeClient());
      mWebView.setWebViewClient(new InternalWebViewClient());
      
      // The window and the WebView layer are both set to hardware rendering, and JavaScript and
      // DOM storage are enabled for the loaded pages.
      getDialog().getWindow().setFlags(
         WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
         WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      mWebView.getSettings().setRenderPriority(
         WebSettings.RenderPriority.HIGH); 
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setDomStorageEnabled(true);
   }
   
   @Override public void onCreate(Bundle savedInstanceState)
   {
      // Both are set before super.onCreate. Retaining the instance is what keeps mCloseType and
      // mPlayerControl across configuration changes.
      setCancelable(false);
      setRetainInstance(true);
      super.onCreate(savedInstanceState);
   }

   @Override 
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) 
   {
      View root = inflater.inflate(R.layout.kvast_web_view, container, false);
      mWebView = root.findViewById(R.id.wb_webview);
      mLoadingText = root.findViewById(R.id.tw_loading);
      mProgressBar = root.findViewById(R.id.pg_loading);
      mTitleLayout = root.findViewById(R.id.ll_title);
      mTitleTop = root.findViewById(R.id.tw_title_top);
      mTitleBottom = root.findViewById(R.id.tw_title_bot);
      mShareButton = root.findViewById(R.id.img_right_button);
      // getDialog returns null when the fragment is not shown as a dialog, hence the check.
      Dialog dialog = getDialog();
      if (dialog != null)
      {
         dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      }
      // The order matters. restoreState and setState write into the views found above, the web
      // content is restored next, and the listeners come last because they use mShareButton.
      restoreState(savedInstanceState);
      setupInternalWebClient(savedInstanceState);
      setupClickEventForButtons(root);
      return root;
   }
   
   @Override public void onDestroyView() 
   {
      if ((getDialog() != null) && getRetainInstance())
      {
         getDialog().setDismissMessage(null);
      }
      super.onDestroyView();
   }
   
   /**
    * The state code is always saved. Titles are saved only for complete and progress only for
    * loading, which matches what restoreState reads back.
    */
   @Override public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);
      bundle.putInt(CONSTANT_STATE, mState.state());
      
      switch (mState)
      {
      case WEB_STATE_COMPLETE:
      {
         bundle.putString(CONSTANT_TITLE_TOP, mTitleTop.getText().toString());
         bundle.putString(CONSTANT_TITLE_BOTTOM, 
            mTitleBottom.getText().toString());
         break;
      }
      case WEB_STATE_LOADING:
      {
         bundle.putInt(CONSTANT_PROGRESS, mProgressBar.getProgress());
         break;
      }
      }
      mWebView.saveState(bundle);
   }
   
   @Override public void onStart()
   {
      super.onStart();
      Dialog dialog = getDialog();
      if (dialog != null)
      {
         dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
            android.graphics.Color.BLACK));
         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
         // setLayout takes pixel sizes from the arguments. For example, newInstance with 1080 and
         // 1920 gives a 1080 by 1920 window, reapplied on each start together with the full-screen
         // and no-dim flags.
         dialog.getWindow().setLayout(getArguments().getInt(CONSTANT_WIDTH), 
            getArguments().getInt(CONSTANT_HEIGHT));
      }
   }
}
