/*
 * Shows a player view, built elsewhere, as a full-screen dialog fragment that cannot be cancelled
 * and is kept across configuration changes. newInstance stores the player and a new
 * VolumeController in static fields, so every instance shares them, and gives the root view to the
 * fragment. addDialogFragment then commits the fragment under a fixed tag onto the back stack.
 * onCreateView returns that root and adds a back-stack listener that sets the player's foreground
 * flag. onStart registers a BroadcastManager, starts volume tracking and makes the window
 * full-screen; onStop reverses each step and restores the saved window flags.
 */
package com.king.kvast.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.king.kvast.BroadcastManager;
import com.king.kvast.Player;
import com.king.kvast.R;
import com.king.kvast.VolumeController;

@Keep public class PlayerDialogFragment extends DialogFragment
{
   /**
    * The same tag finds and replaces an earlier instance and names the back-stack entry that the
    * listener checks against.
    */
   public static final String mTag = "kvast_player";
   private static Player mPlayer;
   private static VolumeController mVolumeController;
   /**
    * Holds off update() while onStart or onStop is creating or tearing down the broadcast manager
    * and starting or stopping the volume controller.
    */
   private Object mLock = new Object();
   /**
    * The content view is supplied by the caller, not inflated here, and is detached from its
    * parent again in onDestroyView.
    */
   private FrameLayout mRoot = null;
   private BroadcastManager mBroadcastManager = null;
   private FragmentManager.OnBackStackChangedListener mBackStackListener = null;
   /**
    * Window flags as they were before onStart made the window full-screen; onStop writes them
    * back.
    */
   private int mWindowFlags = 0;

   /**
    * The player and volume controller go into static fields, so a second call replaces them for
    * earlier instances too. The root view is kept only in this instance's field, not in the
    * arguments bundle.
    */
   public static PlayerDialogFragment newInstance(Player player, 
      Activity activity, FrameLayout root)
   {
      PlayerDialogFragment fragment = new PlayerDialogFragment();
      mPlayer = player;
      fragment.mRoot = root;
      mVolumeController = new VolumeController(activity,
         (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE),
         mPlayer.getNativeInstance());
      return fragment;
   }

   /**
    * A view that still has a parent cannot be added to another ViewGroup, so the shared root must
    * be detached before a recreated dialog can use it again.
    */
   private void removeParentView(View view)
   {
      ViewGroup root = (ViewGroup) view.getParent();
      if (root != null)
      {
         root.removeView(view);
      }
   }

   public void addDialogFragment(Activity activity)
   {
      Fragment fragment = null;
      // Any NullPointerException from the lookup is swallowed and treated as if no earlier
      // fragment existed.
      try
      {
         fragment = activity.getFragmentManager().findFragmentByTag(mTag);
      }
      catch(NullPointerException e)
      {
      }
      // Removing an earlier fragment with the tag keeps this method from stacking duplicate player
      // dialogs. commitAllowingStateLoss lets both commits run even after the activity has saved
      // its state.
      if (fragment != null)
      {
         activity.getFragmentManager().beginTransaction().remove(fragment)
            .commitAllowingStateLoss();
      }
      activity.getFragmentManager().beginTransaction().add(this, mTag).
         addToBackStack(mTag).commitAllowingStateLoss();
   }

   @Override public void onCreate(Bundle savedInstanceState)
   {
      // Both are set before super.onCreate. Retaining the instance keeps mRoot, which lives only
      // in a field, across configuration changes.
      setCancelable(false);
      setRetainInstance(true);
      super.onCreate(savedInstanceState);
   }

   @Override public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().getAttributes().windowAnimations = 
         R.style.VideoDialogNoAnimation;
      return dialog;
   }

   @Override 
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
   {
      // The listener is added to the activity's manager each time the view is created and
      // removed again with the view.
      getActivity().getFragmentManager().addOnBackStackChangedListener(
         mBackStackListener = new FragmentManager.OnBackStackChangedListener() 
      {
         @Override public void onBackStackChanged() 
         {
            Activity activity = getActivity();
            if (activity == null)
            {
               return;
            }
            FragmentManager manager = activity.getFragmentManager();
            // The player is in the foreground only while this dialog is on
            // top of the back stack
            if ((mPlayer != null) && (manager != null) && 
               (manager.getBackStackEntryCount() > 0))
            {
               // Example: after addDialogFragment the top entry is "kvast_player", so a visible
               // dialog sets foreground true. Once another entry such as "kvast_web_view" is
               // pushed above it, foreground becomes false. With no entries nothing changes.
               FragmentManager.BackStackEntry backEntry = 
                  manager.getBackStackEntryAt(
                  manager.getBackStackEntryCount() - 1);
               if (mTag.equals(backEntry.getName()))
               {
                  Fragment fragment = manager.findFragmentByTag(mTag);
                  if ((fragment != null) && (fragment.isVisible()))
                  {
                     mPlayer.setForeground(true);
                  }
               }
               else
               {
                  mPlayer.setForeground(false);
               }
            }
         }
      });
      return mRoot;
   }

   @Override public void onDestroyView() 
   {
      // For a retained fragment the dialog is torn down with the view on configuration changes;
      // clearing its dismiss message keeps that teardown from being sent as a dismissal.
      if ((getDialog() != null) && getRetainInstance())
      {
         getDialog().setDismissMessage(null);
      }
      removeParentView(mRoot);
      getActivity().getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
      super.onDestroyView();
   }

   @Override public void onStart()
   {
      // A fresh manager is created and registered on each start and unregistered and cleared in
      // onStop, so every onStart needs a matching onStop.
      synchronized (mLock)
      {
         // BroadcastManager and VolumeController are always set here and 
         // are stopped again in onStop.
         mBroadcastManager = new BroadcastManager(getActivity(), 
            mVolumeController);
         mBroadcastManager.register();
         mVolumeController.start(getActivity());
      }
      super.onStart();
      Dialog dialog = getDialog();
      if (dialog != null)
      {
         Window window = dialog.getWindow();
         if (window != null)
         {
            window.setBackgroundDrawable(new ColorDrawable(
               android.graphics.Color.BLACK));
            // Set fullscreen, keeping the previous flags for onStop
            mWindowFlags = window.getAttributes().flags;
            WindowManager.LayoutParams windowParameters = 
               window.getAttributes();
            windowParameters.flags = windowParameters.flags & 
               (~WindowManager.LayoutParams.FLAG_DIM_BEHIND) | 
               WindowManager.LayoutParams.FLAG_FULLSCREEN | 
               WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            window.setAttributes(windowParameters);
         }
      }
      // Runs after the window flags and background are applied, so the player is sized against the
      // full-screen window.
      mPlayer.resize(this);
   }

   @Override public void onStop()
   {
      super.onStop();
      synchronized (mLock)
      {
         mBroadcastManager.unregister();
         mBroadcastManager = null;
         mVolumeController.stop(getActivity());
      }
      Dialog dialog = getDialog();
      if (dialog != null)
      {
         Window window = dialog.getWindow();
         if (window != null)
         {
            WindowManager.LayoutParams windowParameters = 
               window.getAttributes();
            windowParameters.flags = mWindowFlags;
            window.setAttributes(windowParameters);
         }
      }
   }
   
   public void update()
   {
      synchronized (mLock)
      {
         mVolumeController.update();
      }
   }
}
