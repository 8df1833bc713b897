/*
 * Shows the details of the beacon item that MainReceiver currently marks as active, and keeps its
 * cloud state in step through a synchronization broadcast. onCreateView calls initialize, which
 * loads the stored cloud record for the item's id into mWelnovanData and sends a sync request.
 * onSynchronizeDone and onCloudError later reload that record and refresh the edit button, the
 * firmware and configuration buttons and the cloud icon. updateView fills one view group per kind
 * of discovery data, hides groups whose data is missing and gates admin-only rows on mUserRole.
 * The edit button and loading bar belong to the host activity and are released in onDestroyView,
 * after which every method that touches views returns early.
 */
package com.welnovan.configurator.general.radar;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.FragmentWrapper;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.general.dataupdate.UpdateDevicesFragment;
import com.welnovan.configurator.general.firmwareupdate.UpdateFirmwareFragment;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.util.BeaconValidator;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.common.CommonState;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataSyncStatus;
import com.welnovan.sdk.config.FirmwareVersionStatus;
import com.welnovan.sdk.discovery.AxisData;
import com.welnovan.sdk.discovery.BeaconSensorData;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.discovery.EddystoneData;
import com.welnovan.sdk.discovery.IBeaconData;
import com.welnovan.sdk.discovery.KeyData;
import com.welnovan.sdk.discovery.SecureBeaconState;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class ShowItemFragment extends FragmentWrapper
{
	/**
	 * Marks that the pending sync was sent by synchronize in this fragment. onSynchronizeDone
	 * reads it: when false it sends a sync of its own, which sets the flag; when true it clears
	 * the flag and reloads the cloud record. onCloudError also clears it.
	 */
	private boolean isSyncStartedByThisFragment = false;
	private View mView;
	/**
	 * Stored cloud record for the active item's id, read from the config data manager, or null
	 * when the manager returns none. The button, firmware and cloud icon logic all read it, so it
	 * is reloaded after each sync completion or cloud error.
	 */
	private WelnovanData mWelnovanData;
	/**
	 * Taken from the host activity's layout, not from this fragment's view, so it outlives the
	 * view. It stays null if the activity was missing in onCreateView, and updateFloatingButton
	 * then does nothing.
	 */
	private ProgressBar mProgressLoading;
	private FloatingActionButton mFabEdit;
	/**
	 * Starts as UNKNOWN and is refreshed from the cloud in initialize and onCreateView. Only ADMIN
	 * unlocks the admin rows, the Eddystone service group and the wider firmware button rule.
	 */
	private WelnovanCloudUserRole mUserRole = WelnovanCloudUserRole.UNKNOWN;
	/**
	 * Action view put on the sync menu item while a sync runs. It is inflated without a parent
	 * because the menu item hosts it.
	 */
	private View mSyncProgress;
	private ImageView mCloudStatusIcon;
	
	
	// ##### INIT #####
	
	public static ShowItemFragment newInstance ()
	{
		// The arguments bundle stays empty: the item to show comes from MainReceiver's active item
		// at each call, not from arguments.
		Bundle args = new Bundle ();
		ShowItemFragment fragment = new ShowItemFragment ();
		fragment.setArguments (args);
		return fragment;
	}
	
	
	// ##### OVERRIDE METHODS FROM FRAGMENT CLASS #####
	
	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		BlkiLog.debug ("onCreate");
	}
	
	
	
	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		BlkiLog.debug ("onCreateView");
		
		View mainView = null;
		
		// attachToRoot is false because the fragment returns the view and the framework adds it to
		// the container.
		mainView = inflater.inflate (R.layout.fragment_show_item, container, false);
		mView = mainView;
		// Without this call, the menu callbacks below are not invoked for this fragment.
		setHasOptionsMenu (true);
		
		mSyncProgress = inflater.inflate (R.layout.nav_action_progress, null);
		
		if (getActivity () != null)
		{
			mFabEdit = (FloatingActionButton) getActivity ().findViewById (R.id.fab_edit);
			mProgressLoading = (ProgressBar) getActivity ().findViewById (R.id.progess_loading);
		}
		
		// initialize returns false when there is no active item or the item has no discovery data.
		// The screen then leaves the back stack with a toast instead of drawing empty groups.
		if (!initialize () && getActivity () != null)
		{
			getActivity ().getSupportFragmentManager ().popBackStack ();
			Toast.makeText (getActivity (), "Can't initialize Show Item View", Toast.LENGTH_SHORT).show ();
		}
		else
		{
			// initialize() has just sent a sync and set this flag. Clearing it here means the
			// first onSynchronizeDone starts another sync, and only that second completion reloads
			// mWelnovanData and the buttons.
			isSyncStartedByThisFragment = false;
			
			// Refreshes the role again, because the admin checks inside updateView read it.
			setUserRole ();
			
			// The cloud icon is looked up before updateView, since initWelnovanCloudImage returns
			// early while it is null. It starts hidden.
			mCloudStatusIcon = mView.findViewById (R.id.cloud_status);
			mCloudStatusIcon.setVisibility (View.GONE);
			
			// updateView and every group method dereference the discovery data, so they run only
			// when it exists.
			InfoScannerItem infoScannerItem = getInfoScannerItem ();
			
			if (infoScannerItem != null && infoScannerItem.getDiscoveryData () != null)
			{
				updateView (infoScannerItem);
			}
			else
			{
				BlkiLog.error ("updateView: infoScannerItem=null");
			}
		}
		
		return mainView;
	}
	
	
	
	@Override
	public void onDestroyView ()
	{
		super.onDestroyView ();
		
		BlkiLog.debug ("onDestroyView");
		
		// The edit button lives in the activity and keeps this fragment's click listener, so it is
		// hidden and unbound here. Nulling the view fields makes update and the init methods
		// return early until the next onCreateView.
		if (mFabEdit != null)
		{
			mFabEdit.hide ();
			mFabEdit.setOnClickListener (null);
		}
		
		if (mProgressLoading != null)
		{
			mProgressLoading.setVisibility (View.GONE);
		}
		
		mFabEdit = null;
		mProgressLoading = null;
		mCloudStatusIcon = null;
		
		mView = null;
		mSyncProgress = null;
	}
	
	
	
	@Override
	public void onResume ()
	{
		super.onResume ();
		
		BlkiLog.debug ("onResume");
		
		// The edit button is refreshed from the current sync state and item type before the update
		// buttons are rebound.
		InfoScannerItem infoItem = getInfoScannerItem ();
		
		updateFloatingButton (infoItem);
		
		if (getInfoScannerItem () == null)
		{
			// Unlike onCreateView, a missing item here only shows a toast and leaves the fragment
			// in place.
			Toast.makeText (getActivity (), "Can't initialize Show Item View", Toast.LENGTH_SHORT).show ();
		}
		else
		{
			// Rebinds the update buttons from the current mWelnovanData on every resume.
			initBtnUpdateDeviceConfiguration ();
			initBtnUpdateFirmware ();
			initImgUpdateFirmware ();
		}
	}
	
	
	
	@Override
	public void onPause ()
	{
		BlkiLog.debug ("onPause");
		super.onPause ();
	}
	
	
	
	@Override
	public void onSynchronizeDone (String id)
	{
		// Whether to reload depends only on the flag, not on the id passed in. Any completion the
		// flag does not claim leads to a fresh sync of the active item.
		if (!isSyncStartedByThisFragment)
		{
			synchronize ();
		}
		else
		{
			isSyncStartedByThisFragment = false;
			
			BlkiLog.debug ("onSynchronizeDone");
			
			InfoScannerItem infoScannerItem = getInfoScannerItem ();
			
			if (infoScannerItem == null)
			{
				BlkiLog.error ("onSynchronizeDone: infoScannerItem is null");
			}
			else
			{
				// Re-read after the sync because the manager may now hold a different record for
				// this id. Every button below reads the new value.
				mWelnovanData = WelnovanController.getInstance ().getConfigDataManager ().getWelnovanData (infoScannerItem.getId ());
				
				updateFloatingButton (infoScannerItem);
				initBtnUpdateFirmware ();
				initBtnUpdateDeviceConfiguration ();
				initImgUpdateFirmware ();
				initWelnovanCloudImage (infoScannerItem);
				
				// The success status is posted only when the record's sync state is DATA.
				if (mWelnovanData != null && mWelnovanData.getSyncState ().equals (WelnovanDataSyncStatus.DATA))
				{
					application.getMainReceiver ().setStatus (R.string.blukiicloud_loadblukii_succeeded, infoScannerItem.getId ());
				}
			}
		}
	}
	
	
	
	@Override
	public void onCloudError ()
	{
		BlkiLog.debug ("cloudError");
		
		// Clearing the flag means the next completion, whatever started it, sends a new sync
		// rather than reloading.
		isSyncStartedByThisFragment = false;
		
		InfoScannerItem infoScannerItem = getInfoScannerItem ();
		
		if (infoScannerItem == null)
		{
			BlkiLog.error ("onCloudError: infoScannerItem is null");
		}
		else
		{
			// The stored record is reloaded as it is after a success, but the device configuration
			// button is left as it was.
			mWelnovanData = WelnovanController.getInstance ().getConfigDataManager ().getWelnovanData (infoScannerItem.getId ());
			
			updateFloatingButton (infoScannerItem);
			initImgUpdateFirmware ();
			initBtnUpdateFirmware ();
			initWelnovanCloudImage (infoScannerItem);
		}
	}
	
	
	
	
	// ##### UPDATE METHODS #####
	
	public boolean initialize ()
	{
		// Returns true once there is an item with discovery data, even when synchronize then
		// declines to send because the id is invalid.
		setUserRole ();
		
		InfoScannerItem infoScannerItem = getInfoScannerItem ();
		
		if (infoScannerItem != null && infoScannerItem.getDiscoveryData () != null)
		{
			// Loaded before the sync so that the first drawing has the stored record. The value
			// may be null.
			mWelnovanData = WelnovanController.getInstance ().getConfigDataManager ().getWelnovanData (infoScannerItem.getId ());
			
			synchronize ();
			
			return true;
		}
		else
		{
			BlkiLog.error ("initialize: infoScannerItem=null");
			return false;
		}
	}
	
	
	
	@Override
	public void update ()
	{
		// Calls that arrive before onCreateView or after onDestroyView are ignored.
		if (mView == null)
		{
			return;
		}
		
		InfoScannerItem infoScannerItem = getInfoScannerItem ();
		
		if (infoScannerItem == null || infoScannerItem.getDiscoveryData () == null)
		{
			BlkiLog.error ("updateView: infoScannerItem=null");
		}
		else
		{
			updateView (infoScannerItem);
		}
	}
	
	
	
	// ##### MENU ITEMS #####
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		// Clearing first removes items already in the menu, so the action bar items are not added
		// twice.
		menu.clear ();
		inflater.inflate (R.menu.action_bar, menu);
		super.onCreateOptionsMenu (menu, inflater);
	}
	
	
	
	@Override
	public void onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu (menu);
		
		BlkiLog.debug ("onActivityCreateOptionsMenu");
		
		// Reset is shown for every item; the sync item depends on the checks below.
		menu.findItem (R.id.action_reset).setVisible (true);
		
		MenuItem item = menu.findItem (R.id.action_sync);
		
		// The sync item is hidden when there is no active item, when its id fails BeaconValidator,
		// or when the cloud record is missing or not in DATA state.
		if (getInfoScannerItem () == null || !BeaconValidator.isValidId (getInfoScannerItem ().getId ()) || !isCloudItemAvailable ())
		{
			item.setVisible (false);
		}
		else
		{
			// The host activity must be a MainActivity for this cast to succeed.
			boolean isSynchronizing = ((MainActivity) getActivity ()).isSynchronizing ();
			boolean isSyncNeeded = WelnovanController.getInstance ().getConfigDataManager ().isDataModified ();
			
			// While a sync runs, the item shows mSyncProgress instead of its icon; setting null
			// restores the icon.
			if (isSynchronizing)
			{
				item.setActionView (mSyncProgress);
				mSyncProgress.findViewById (R.id.progressBar).setVisibility (View.VISIBLE);
			}
			else
			{
				item.setActionView (null);
			}
			
			BlkiLog.debug ("onActivityCreateOptionsMenu: isSynchronizing=%b, isSyncNeeded=%b, welnovanId=%s",
					isSynchronizing,
					isSyncNeeded,
					getInfoScannerItem ().getId ()
			);
			
			item.setVisible (true);
			item.setEnabled (!isSynchronizing);
			
			// The icon follows only isSyncNeeded, while the title and tint give isSynchronizing
			// priority. Syncing with modified data shows the upload icon tinted dark grey with the
			// running title. Idle and modified shows upload, yellow and the modified title. Idle
			// and unmodified shows sync, white and the done title.
			item.setIcon (isSyncNeeded ? R.drawable.ic_cloud_upload_white_24dp : R.drawable.ic_cloud_sync_white_24dp);
			item.setTitle (isSynchronizing ? R.string.action_bar_sync_running
					: isSyncNeeded ? R.string.action_bar_sync_modified
					: R.string.action_bar_sync_done
			);
			
			int colorRes = isSynchronizing ? R.color.blki_dark_grey
					: isSyncNeeded ? R.color.blki_y400
					: R.color.blki_white;
			
			Drawable drawable = item.getIcon ();
			
			if (drawable != null)
			{
				// mutate gives this item its own drawable state, so the colour filter does not
				// spread to other users of the same drawable resource.
				drawable.mutate ();
				drawable.setColorFilter (context.getResources ().getColor (colorRes), PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId ();
		
		switch (id)
		{
			case R.id.action_reset:
				BlkiLog.debug ("onActivityOptionsItemSelected: action_reset");
				// Resets the active item's fields through ObjectBuilder; update then redraws the
				// groups from it.
				ObjectBuilder.resetInfoScannerItemByReflection (getInfoScannerItem ());
				update ();
				break;
			
			case R.id.action_sync:
				BlkiLog.debug ("onActivityOptionsItemSelected: action_sync");
				synchronize ();
				// A fresh ProgressBar replaces the action view at once, and onPrepareOptionsMenu
				// swaps in mSyncProgress or removes it whenever the menu is prepared again. The
				// FAB is hidden and the loading bar shown until updateFloatingButton changes them.
				item.setActionView (new ProgressBar (getActivity ()));
				mSyncProgress.findViewById (R.id.progressBar).setVisibility (View.VISIBLE);
				
				toggleFloatingActionButton (true);
				break;
		}
		
		// Both handled cases still return the superclass result.
		return super.onOptionsItemSelected (item);
	}
	
	
	
	// ##### --------------- #####
	// ##### LOCAL METHODS #####
	// ##### --------------- #####
	
	private void synchronize ()
	{
		// Sends nothing without an active item or with an id that BeaconValidator rejects. The
		// flag is set only once the request will be sent, so a request that is never sent cannot
		// mark a completion as this fragment's.
		BlkiLog.debug ("synchronize");
		
		InfoScannerItem infoScannerItem = getInfoScannerItem ();
		
		if (infoScannerItem == null)
		{
			BlkiLog.error ("synchronize: infoScannerItem is null");
			return;
		}
		
		String id = infoScannerItem.getId ();
		
		if (!BeaconValidator.isValidId (id))
		{
			BlkiLog.debug ("synchronize: welnovan id not valid");
			return;
		}
		
		isSyncStartedByThisFragment = true;
		
		// The new list holds only the active id, so the contains check always adds it.
		ArrayList<String> selectedIds = new ArrayList<String> ();
		
		if (!selectedIds.contains (id))
		{
			selectedIds.add (id);
		}
		
		Bundle bundle = new Bundle ();
		// The id list and a true add-existing flag travel in the bundle under these keys with the
		// ACTION_SYNCHRONIZE broadcast.
		bundle.putStringArrayList ("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", new ArrayList<> (selectedIds));
		bundle.putBoolean ("com.welnovan.configurator.release.EXTRA_SYNC_WELNOVAN_ID_ADD_EXISTING", true);
		
		application.getBroadcaster ().send ("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", bundle);
	}
	
	
	
	private boolean isSynchronizing ()
	{
		// context is cast to MainActivity, so this works only while the fragment is hosted there.
		return ((MainActivity) context).isSynchronizing ();
	}
	
	
	
	// # GET FROM OTHER CLASSES #
	private InfoScannerItem getInfoScannerItem ()
	{
		// A static lookup, so each call returns whatever item is active at that moment. A method
		// that calls it twice can see two different items.
		return MainReceiver.getActiveInfoScannerItem ();
	}
	
	
	
	private boolean isCloudItemAvailable ()
	{
		// Cloud data counts as available only when a record exists and its sync state is DATA.
		// Every other state hides the sync menu item and the cloud icon.
		if (mWelnovanData == null)
		{
			return false;
		}
		
		return mWelnovanData.getSyncState ().equals (WelnovanDataSyncStatus.DATA);
	}
	
	
	
	// # UPDATE UI #
	private void initBtnUpdateDeviceConfiguration ()
	{
		if (mView == null)
		{
			return;
		}
		
		Button btn = mView.findViewById (R.id.btn_update_device);
		
		// No record hides the button. An up-to-date device hides and disables it. Otherwise the
		// button is shown and opens UpdateDevicesFragment created with true.
		if (mWelnovanData == null)
		{
			btn.setVisibility (View.GONE);
		}
		else
		{
			if (mWelnovanData.isDeviceUpToDate ())
			{
				btn.setEnabled (false);
				btn.setVisibility (View.GONE);
			}
			else
			{
				btn.setVisibility (View.VISIBLE);
				btn.setEnabled (true);
				btn.setOnClickListener (view -> ((MainActivity) context).setFragment (UpdateDevicesFragment.newInstance (true)));
			}
		}
	}
	
	
	
	private void initBtnUpdateFirmware ()
	{
		if (mView == null)
		{
			return;
		}
		
		Button btn = mView.findViewById (R.id.btn_update_firmware);
		View vIncl = mView.findViewById (R.id.update_device_before_firmware_info);
		TextView tv = vIncl.findViewById (R.id.tvInfo);
		
		// The button and the info box both disappear when no firmware update applies to this role.
		if (!isFirmwareUpdateAvailable ())
		{
			btn.setVisibility (View.GONE);
			vIncl.setVisibility (View.GONE);
		}
		else
		{
			if (mWelnovanData != null)
			{
				// Both texts embed the available firmware id taken from the record.
				btn.setText (getString (R.string.btn_update_firmware, mWelnovanData.getAvailableFirmware ().getFirmwareId ()));
				tv.setText (getString (R.string.update_firmware_unsynced_data, mWelnovanData.getAvailableFirmware ().getFirmwareId ()));
			}
			
			btn.setVisibility (View.VISIBLE);
			
			// The firmware button is usable only when the device's configuration is up to date.
			// Otherwise it stays visible but disabled, and the info box with the unsynced data
			// text appears. A listener bound on an earlier call stays attached but cannot fire
			// while the button is disabled.
			if (mWelnovanData == null || mWelnovanData.isDeviceUpToDate ())
			{
				vIncl.setVisibility (View.GONE);
				btn.setEnabled (true);
				btn.setOnClickListener (view -> ((MainActivity) context).setFragment (UpdateFirmwareFragment.newInstance ()));
			}
			else
			{
				vIncl.setVisibility (View.VISIBLE);
				btn.setEnabled (false);
			}
		}
	}
	
	
	
	private void initImgUpdateFirmware ()
	{
		if (mView == null)
		{
			return;
		}
		
		ImageView img = mView.findViewById (R.id.firmware_status);
		
		// Uses the same rule as the firmware button, so the status image and the button appear
		// together.
		img.setVisibility (isFirmwareUpdateAvailable () ? View.VISIBLE : View.GONE);
	}
	
	
	
	private boolean isFirmwareUpdateAvailable ()
	{
		if (mWelnovanData == null)
		{
			return false;
		}
		
		FirmwareVersionStatus firmwareVersionStatus = mWelnovanData.getFirmwareVersionStatus ();
		
		// Admins see the update whenever the status is known; other roles see it only when the
		// status is UPDATE_AVAILABLE. A status that is neither UNKNOWN nor UPDATE_AVAILABLE
		// therefore shows the update to an admin only.
		if (mUserRole.equals (WelnovanCloudUserRole.ADMIN))
		{
			return !firmwareVersionStatus.equals (FirmwareVersionStatus.UNKNOWN);
		}
		
		return firmwareVersionStatus.equals (FirmwareVersionStatus.UPDATE_AVAILABLE);
	}
	
	
	
	private void setUserRole ()
	{
		// Read from the cloud singleton on each call; this field is the only place the role is
		// kept.
		mUserRole = WelnovanController.getInstance ().getCloud ().getUserRole ();
	}
	
	
	
	private void toggleFloatingActionButton (boolean updateDataRunning)
	{
		// true hides the FAB and shows the loading bar while a sync runs; false does the reverse.
		if (updateDataRunning)
		{
			mFabEdit.hide ();
			mProgressLoading.setVisibility (View.VISIBLE);
		}
		else
		{
			mProgressLoading.setVisibility (View.GONE);
			mFabEdit.show ();
		}
	}
	
	
	
	private void updateFloatingButton (final InfoScannerItem infoScannerItem)
	{
		BlkiLog.debug ("updateFloatingButton");
		
		// Both views come from the activity. They are null before onCreateView finds them and
		// after onDestroyView.
		if (mFabEdit == null || mProgressLoading == null)
		{
			return;
		}
		
		if (infoScannerItem == null)
		{
			BlkiLog.error ("updateFloatingButton: infoScannerItem is null");
		}
		else
		{
			// The type is read from the item passed in. The click listener keeps this value, so a
			// later type change is picked up only when the listener is bound again.
			final WelnovanType welnovanType = infoScannerItem.getDiscoveryData ().getType ();
			
			// A sync in progress with a known type shows the loading bar in place of the FAB. An
			// UNKNOWN type hides both, whether or not a sync runs.
			if (isSynchronizing () || welnovanType.equals (WelnovanType.UNKNOWN))
			{
				BlkiLog.debug ("updateFloatingButton hide");
				
				if (!welnovanType.equals (WelnovanType.UNKNOWN))
				{
					toggleFloatingActionButton (true);
				}
				else
				{
					mFabEdit.hide ();
					mProgressLoading.setVisibility (View.GONE);
				}
			}
			else
			{
				// Outside a sync, the loading bar is always hidden.
				if (mProgressLoading.isShown ())
				{
					mProgressLoading.setVisibility (View.GONE);
				}
				
				BlkiLog.debug ("updateFloatingButton show");
				
				// The FAB is re-shown and re-bound only when it is hidden or disabled. Repeated
				// calls while it is visible therefore keep the first listener and its captured
				// type.
				if (!mFabEdit.isShown () || !mFabEdit.isEnabled ())
				{
					toggleFloatingActionButton (false);
					
					mFabEdit.setOnClickListener (view -> {
						// The active item is re-read at click time, and the click is ignored if
						// the item has lost its discovery data in the meantime.
						InfoScannerItem inItem = getInfoScannerItem ();
						
						if (inItem == null || inItem.getDiscoveryData () == null)
						{
							BlkiLog.error ("updateView: infoScannerItem=null");
						}
						else
						{
							FragmentWrapper fragment = getConfigureItemView (welnovanType);
							
							// A null fragment comes only from a null type; the user then sees a
							// toast sent through the broadcaster.
							if (fragment == null)
							{
								Bundle bundle = new Bundle ();
								bundle.putString ("com.welnovan.configurator.release.EXTRA_TOASTTEXT", context.getString (R.string.configure_init_error));
								application.getBroadcaster ().send ("com.welnovan.configurator.release.ACTION_DISPLAYTOAST", bundle);
								return;
							}
							
							((MainActivity) context).setFragment (fragment);
						}
					});
				}
			}
		}
	}
	
	
	
	/**
	 * Check if new Fragment for configure view should be used.
	 */
	private FragmentWrapper getConfigureItemView (final WelnovanType welnovanType)
	{
		// Example: SMART_BEACON with the old-view preference off gets ConfigureItemFragment. With
		// the preference on, or for any type other than SMART_BEACON and SENSOR_BEACON, the result
		// is ConfigureItemFragmentOld.
		if (welnovanType == null)
		{
			return null;
		}
		
		if (preferences.isOldConfigView () || !(welnovanType.equals (WelnovanType.SMART_BEACON) || welnovanType.equals (WelnovanType.SENSOR_BEACON)))
		{
			return ConfigureItemFragmentOld.newInstance ();
		}
		
		return ConfigureItemFragment.newInstance ();
	}
	
	
	
	private void initWelnovanCloudImage (InfoScannerItem infoScannerItem)
	{
		// The icon is null before onCreateView looks it up and after onDestroyView.
		if (mCloudStatusIcon == null)
		{
			BlkiLog.error ("initWelnovanCloudImage: image not defined");
			return;
		}
		
		// Hidden for an invalid id or when the cloud record is absent or not in DATA state. In the
		// else branch, mWelnovanData is therefore non-null.
		if (!BeaconValidator.isValidId (infoScannerItem.getId ()) || !isCloudItemAvailable ())
		{
			mCloudStatusIcon.setVisibility (View.GONE);
		}
		else
		{
			mCloudStatusIcon.setVisibility (View.VISIBLE);
			
			final int uploadNeeded = 0;
			final int synced = 1;
			final int synchronize = 2;
			int type;
			
			boolean cloudDataMissing = mWelnovanData.isCloudDataMissing ();
			boolean isUpToDate = mWelnovanData.isDeviceUpToDate ();
			int iconId;
			int color;
			
			// Missing cloud data takes precedence over the device state. Missing data gives the
			// upload icon; otherwise an up-to-date device gives done and an outdated one gives
			// download.
			if (cloudDataMissing)
			{
				iconId = R.drawable.outline_cloud_upload_24;
				type = uploadNeeded;
			}
			else if (isUpToDate)
			{
				iconId = R.drawable.outline_cloud_done_24;
				type = synced;
			}
			else
			{
				iconId = R.drawable.outline_cloud_download_24;
				type = synchronize;
			}
			
			// Upload and download both take the yellow tint, and done takes blue.
			switch (type)
			{
				case uploadNeeded:
				case synchronize:
					color = context.getResources ().getColor (R.color.blki_y400);
					break;
				
				case synced:
					color = context.getResources ().getColor (R.color.welnovan_blue);
					break;
				
				default:
					color = context.getResources ().getColor (R.color.blki_white);
					break;
			}
			
			mCloudStatusIcon.setImageResource (iconId);
			mCloudStatusIcon.setColorFilter (color);
		}
	}
	
	
	
	// # UPDATE VIEW #
	private void updateView (final InfoScannerItem infoScannerItem)
	{
		BlkiLog.debug ("updateView");
		
		// The data groups are filled first, then the cloud and firmware images, which depend on
		// mWelnovanData and mUserRole rather than on discovery data.
		updateGlobalValues (mView, infoScannerItem);
		updateWelnovanValues (mView, infoScannerItem.getDiscoveryData ());
		updateKeyValues (mView, infoScannerItem.getDiscoveryData ());
		updateBeaconSensorValues (mView, infoScannerItem.getDiscoveryData ());
		updateIBeaconValues (mView, infoScannerItem.getDiscoveryData ());
		updateEddystoneServiceValues (mView, infoScannerItem.getDiscoveryData ());
		updateEddystoneUrlValues (mView, infoScannerItem.getDiscoveryData ());
		updateEddystoneUidValues (mView, infoScannerItem.getDiscoveryData ());
		updateEddystoneTlmValues (mView, infoScannerItem.getDiscoveryData ());
		
		initWelnovanCloudImage (infoScannerItem);
		initImgUpdateFirmware ();
	}
	
	
	
	private void updateGlobalValues (final View view, final InfoScannerItem infoScannerItem)
	{
		// Once the out-of-region count reaches MainReceiver.OUTOFREGION_TOLERANCE, the rssi is
		// forced to 0, which below means the out-of-reach text and the outline icon. Example: a
		// count equal to the tolerance shows out of reach even if an rssi is still stored.
		short rssi = infoScannerItem.getOutOfRegionCount () < MainReceiver.OUTOFREGION_TOLERANCE ? infoScannerItem.getDiscoveryData ().getRssi () : 0;
		// Any secure beacon state other than OFF picks the lock variants of the icons.
		int rssiResource = getRssiImage (rssi, !infoScannerItem.getDiscoveryData ().getSecureBeaconState ().equals (SecureBeaconState.OFF));
		ImageView img = view.findViewById (R.id.rssi_image);
		img.setImageResource (rssiResource);
		
		// rssi value
		setTextView (view, R.id.rssi_value, rssi == 0 ? getString (R.string.list_item_rssi_out_of_reach) : String.format (context.getString (R.string.radar_prefix_rssi), rssi), null, "");
		// type value
		setTextView (view, R.id.general_type_value, getTypeText (infoScannerItem.getDiscoveryData ()), null, "");
		// name value (id)
		setTextView (view, R.id.general_name_value, infoScannerItem.getId (), null, "");
		// description label
		boolean isDescriptionEmpty = infoScannerItem.getDescription () == null;
		// Only a null description hides the label and value; an empty string is still shown.
		setVisibility (view, R.id.general_description_label, !isDescriptionEmpty);
		// description value
		setVisibility (view, R.id.general_description_value, !isDescriptionEmpty);
		
		if (!isDescriptionEmpty)
		{
			setTextView (view, R.id.general_description_value, infoScannerItem.getDescription (), null, "");
		}
		
		// mac address value
		setTextView (view, R.id.general_mac_value, infoScannerItem.getDiscoveryData ().getMacAddress (), null, "");
	}
	
	
	
	private void updateWelnovanValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_welnovan);
		
		// Items of UNKNOWN type hide the whole product group.
		if (discoveryData.getType ().equals (WelnovanType.UNKNOWN))
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			group.setVisibility (View.VISIBLE);
			
			setTextView (view, R.id.welnovan_product_value, discoveryData.getProduct (), null, "");
			setTextView (view, R.id.welnovan_hardware_value, getHardwareText (discoveryData), null, "");
			setTextView (view, R.id.welnovan_firmware_value, discoveryData.getFirmware (), null, "");
			// setTextView prints "--" when the value equals the given default; otherwise it prints
			// the value, a space and the unit. Both arguments are boxed, so a match needs the same
			// boxed type: an int 0 against an Integer 0 matches, but an int against a Short
			// default never does. A null value is allowed only with a null default, since
			// otherwise equals is called on null.
			setTextView (view, R.id.welnovan_advinterval_value, discoveryData.getAdvInterval (), 0, "ms");
			setTextView (view, R.id.welnovan_battery_value, discoveryData.getBattery (), Integer.MIN_VALUE, "%");
			setTextView (view, R.id.welnovan_txpower_value, discoveryData.getTxPower (), Short.MIN_VALUE, "dBm");
			
			boolean isAdmin = mUserRole.equals (WelnovanCloudUserRole.ADMIN);
			
			CommonState eventBeaconState = discoveryData.getEventBeaconState ();
			// The event beacon and energy save rows appear only to admins, and only when the state
			// is defined. ON shows the on text and any other defined state shows the off text.
			boolean isAvailableEventBeaconState = !CommonState.UNDEFINED.equals (eventBeaconState) && isAdmin;
			// eventbeacon label
			setVisibility (view, R.id.welnovan_eventbeacon_label, isAvailableEventBeaconState);
			// eventbeacon value
			setVisibility (view, R.id.welnovan_eventbeacon_value, isAvailableEventBeaconState);
			
			if (isAvailableEventBeaconState)
			{
				setTextView (view, R.id.welnovan_eventbeacon_value, getEnabledText (CommonState.ON.equals (eventBeaconState)), null, "");
			}
			
			CommonState energySaveState = discoveryData.getEnergySaveState ();
			BlkiLog.verbose ("EnergySaveState=%s", energySaveState);
			boolean isAvailableEnergySaveState = !CommonState.UNDEFINED.equals (energySaveState) && isAdmin;
			// energysave label
			setVisibility (view, R.id.welnovan_energysave_label, isAvailableEnergySaveState);
			// energysave value
			setVisibility (view, R.id.welnovan_energysave_value, isAvailableEnergySaveState);
			
			if (isAvailableEnergySaveState)
			{
				setTextView (view, R.id.welnovan_energysave_value, getEnabledText (CommonState.ON.equals (energySaveState)), null, "");
			}
			
			// Service mode is shown to admins and, for SMART_KEY items, to every role.
			boolean isKey = discoveryData.getType ().equals (WelnovanType.SMART_KEY);
			// servicemode label
			setVisibility (view, R.id.welnovan_servicemode_label, isAdmin || isKey);
			// servicemode value
			setVisibility (view, R.id.welnovan_servicemode_value, isAdmin || isKey);
			
			if (isAdmin || isKey)
			{
				setTextView (view, R.id.welnovan_servicemode_value, getEnabledText (discoveryData.isServiceMode ()), null, "");
			}
			
			// serviceframe label
			setVisibility (view, R.id.welnovan_serviceframe_label, isAdmin);
			// frameerrors label
			setVisibility (view, R.id.welnovan_frameerrors_label, isAdmin);
			// serviceframe value
			setVisibility (view, R.id.welnovan_serviceframe_value, isAdmin);
			// frameerrors value
			setVisibility (view, R.id.welnovan_frameerrors_value, isAdmin);
			
			if (isAdmin)
			{
				// Looked up by method name through reflection. If the call fails or returns null,
				// the row shows "--".
				Boolean serviceFrameEnabled = (Boolean) getReflectionValue (discoveryData, "isServiceFrameEnabled");
				setTextView (view, R.id.welnovan_serviceframe_value, serviceFrameEnabled != null ? getEnabledText (serviceFrameEnabled) : null, null, "");
				LinkedList < String > frameWarnings = (LinkedList < String >) getReflectionValue (discoveryData, "getFrameWarnings");
				// Example: three warnings show 3 and make the rows clickable. Unavailable warnings
				// become -1, which matches the default and shows "--".
				int warningsCount = frameWarnings != null ? frameWarnings.size () : -1;
				setTextView (view, R.id.welnovan_frameerrors_value, warningsCount, -1, "");
				
				if (warningsCount > 0)
				{
					setFrameErrorsHandler (view);
				}
			}
		}
	}
	
	
	
	private void updateKeyValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_key);
		KeyData keyData = discoveryData.getKeyData ();
		
		if (keyData == null)
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			// The group is shown only when the discovery data carries key data.
			group.setVisibility (View.VISIBLE);
			
			setTextView (view, R.id.key_timesync_value, getEnabledText (keyData.isTimeSync ()), null, "");
			setTextView (view, R.id.key_mode_value, keyData.getMode (), null, "");
			setTextView (view, R.id.key_buttonpushed_value, getEnabledText (keyData.isButtonPushed ()), null, "");
		}
	}
	
	
	
	private void updateBeaconSensorValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_sensors);
		BeaconSensorData beaconSensorData = discoveryData.getBeaconSensorData ();
		
		if (beaconSensorData == null)
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			// Float.MIN_VALUE and Integer.MIN_VALUE are the no-reading defaults here; a reading
			// equal to them shows "--".
			group.setVisibility (View.VISIBLE);
			
			// temperature value
			setTextView (view, R.id.sensors_temperature_value, beaconSensorData.getTemperature (), Float.MIN_VALUE, "°C");
			// humidity value
			setTextView (view, R.id.sensors_humidity_value, beaconSensorData.getHumidity (), Integer.MIN_VALUE, "%");
			// light value
			setTextView (view, R.id.sensors_light_value, beaconSensorData.getLight (), Integer.MIN_VALUE, "lx");
			// airpressure value
			setTextView (view, R.id.sensors_airpressure_value, beaconSensorData.getAirPressure (), Float.MIN_VALUE, "hPa");
			// acceleration value
			int xAcceleration = 0;
			int yAcceleration = 0;
			int zAcceleration = 0;
			String accelerationText = null;
			String tiltText = null;
			
			// Without acceleration data, both rows get null and show "--".
			if (beaconSensorData.getAcceleration () != null)
			{
				xAcceleration = beaconSensorData.getAcceleration ().getX ();
				yAcceleration = beaconSensorData.getAcceleration ().getY ();
				zAcceleration = beaconSensorData.getAcceleration ().getZ ();
				
				accelerationText =
						"X=" + xAcceleration + " mg" 
						+ ", Y=" + yAcceleration + " mg"
						+ ", Z=" + zAcceleration + " mg";
				
				// The tilt text uses the default locale, so the decimal separator follows the
				// device. Example: (0, 0, 1000) mg gives X=90.00°, Y=90.00°, Z=0.00°.
				tiltText = String.format (
						Locale.getDefault (),
						"X=%.2f°, Y=%.2f°, Z=%.2f°",
						calculateTilt (xAcceleration, yAcceleration, zAcceleration, 'x'),
						calculateTilt (xAcceleration, yAcceleration, zAcceleration, 'y'),
						calculateTilt (xAcceleration, yAcceleration, zAcceleration, 'z')
				);
			}
			
			setTextView (view, R.id.sensors_acceleration_value, accelerationText, null, "");
			setTextView (view, R.id.sensors_tilt_value, tiltText, null, "");
			
			// magnetism value
			AxisData magnetism = beaconSensorData.getMagnetism ();
			String magnetismText = null;
			
			// Without magnetism data, the row gets null and shows "--".
			if (magnetism != null)
			{
				magnetismText =
						"X=" + magnetism.getX () + " mGauss"
						+ ", Y=" + magnetism.getY () + " mGauss"
						+ ", Z=" + magnetism.getZ () + " mGauss";
			}
			
			setTextView (view, R.id.sensors_magnetism_value, magnetismText, null, "");
			// triggerswitch value
			CommonState triggerSwitchState = beaconSensorData.getTriggerSwitched ();
			// The trigger switch rows are shown for any defined state; ON shows the on text and
			// any other defined state shows the off text.
			boolean showTriggerSwitchState = !CommonState.UNDEFINED.equals (triggerSwitchState);
			setVisibility (view, R.id.sensors_triggerswitch_label, showTriggerSwitchState);
			setVisibility (view, R.id.sensors_triggerswitch_value, showTriggerSwitchState);
			
			if (showTriggerSwitchState)
			{
				setTextView (view, R.id.sensors_triggerswitch_value, getEnabledText (CommonState.ON.equals (triggerSwitchState)), null, "");
			}
		}
	}
	
	
	
	private void updateIBeaconValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_ibeacon);
		IBeaconData iBeaconData = discoveryData.getiBeaconData ();
		
		if (iBeaconData == null)
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			group.setVisibility (View.VISIBLE);
			
			// The UUID is shown upper-cased; major and minor show "--" at Integer.MIN_VALUE.
			setTextView (view, R.id.ibeacon_uuid_value, iBeaconData.getUuid ().toString ().toUpperCase (), null, "");
			setTextView (view, R.id.ibeacon_major_value, iBeaconData.getMajor (), Integer.MIN_VALUE, "");
			setTextView (view, R.id.ibeacon_minor_value, iBeaconData.getMinor (), Integer.MIN_VALUE, "");
			setTextView (view, R.id.ibeacon_measuredpower_value, iBeaconData.getMeasuredPower (), Short.MIN_VALUE, "dBm");
		}
	}
	
	
	
	private void updateEddystoneServiceValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_eddystone_service);
		EddystoneData eddystoneData = discoveryData.getEddystoneData ();
		
		// Unlike the other Eddystone groups, this one is shown to admins only.
		if (eddystoneData == null || !mUserRole.equals (WelnovanCloudUserRole.ADMIN))
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			group.setVisibility (View.VISIBLE);
			
			Boolean serviceFrameEnabled = (Boolean) getReflectionValue (eddystoneData, "isServiceFrameEnabled");
			setTextView (view, R.id.eddystone_service_frame_value, serviceFrameEnabled != null ? getEnabledText (serviceFrameEnabled) : null, null, "");
		}
	}
	
	
	
	private void updateEddystoneUrlValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_eddystone_url);
		EddystoneData eddystoneData = discoveryData.getEddystoneData ();
		
		// The URL and UID groups each depend on their own field, so one beacon can show either,
		// both or neither.
		if (eddystoneData == null || eddystoneData.getUrl () == null)
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			group.setVisibility (View.VISIBLE);
			
			setTextView (view, R.id.eddystone_url_url_value, eddystoneData.getUrl (), null, "");
			setTextView (view, R.id.eddystone_url_txpower_value, eddystoneData.getTxPower (), Short.MIN_VALUE, "dBm");
		}
	}
	
	
	
	private void updateEddystoneUidValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_eddystone_uid);
		EddystoneData eddystoneData = discoveryData.getEddystoneData ();
		
		if (eddystoneData == null || eddystoneData.getUidNamespace () == null)
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			group.setVisibility (View.VISIBLE);
			
			setTextView (view, R.id.eddystone_uid_namespace_value, eddystoneData.getUidNamespace (), null, "");
			setTextView (view, R.id.eddystone_uid_instance_value, eddystoneData.getUidInstance (), null, "");
			setTextView (view, R.id.eddystone_uid_txpower_value, eddystoneData.getTxPower (), Short.MIN_VALUE, "dBm");
		}
	}
	
	
	
	private void updateEddystoneTlmValues (final View view, final DiscoveryData discoveryData)
	{
		RelativeLayout group = view.findViewById (R.id.group_eddystone_tlm);
		EddystoneData eddystoneData = discoveryData.getEddystoneData ();
		
		// A battery value of Integer.MIN_VALUE is taken as no telemetry and hides the group. A
		// value of 0 means USB power and shows that text instead of millivolts.
		if (eddystoneData == null || eddystoneData.getBattery () == Integer.MIN_VALUE)
		{
			group.setVisibility (View.GONE);
		}
		else
		{
			group.setVisibility (View.VISIBLE);
			
			setTextView (view, R.id.eddystone_tlm_temperature_value, eddystoneData.getTemperature (), Float.MIN_VALUE, "°C");
			
			if (eddystoneData.getBattery () == 0)
			{
				setTextView (view, R.id.eddystone_tlm_battery_value, context.getString (R.string.show_eddystone_tlm_battery_usbpower), null, "");
			}
			else
			{
				setTextView (view, R.id.eddystone_tlm_battery_value, eddystoneData.getBattery (), Integer.MIN_VALUE, "mV");
			}
			
			// For STERI_BEACON_4 the packets row is relabelled as maximum temperature, but its
			// value still comes from getPackets through formatBigNumber.
			boolean isSteriBeacon = discoveryData.getSubType ().equals (WelnovanSubType.STERI_BEACON_4);
			
			setTextView (view, R.id.eddystone_tlm_packets_label, context.getString (isSteriBeacon ? R.string.show_eddystone_tlm_steri_max_temp : R.string.show_eddystone_tlm_packets), null, "");
			
			// A value that rounds to 0 matches the 0f default and shows "--", so zero packets or
			// zero active time show no number.
			NumberUnit<Float> packets = formatBigNumber (eddystoneData.getPackets ());
			setTextView (view, R.id.eddystone_tlm_packets_value, packets.number, 0f, packets.unit);
			
			NumberUnit<Float> activeTime = formatActiveTime (eddystoneData.getActiveTime ());
			setTextView (view, R.id.eddystone_tlm_activetime_value, activeTime.number, 0f, activeTime.unit);
		}
	}
	
	
	
	// get some "human readable" values ...
	
	private NumberUnit<Float> formatActiveTime (float activeTime)
	{
		// Picks a unit by fixed thresholds, counting months as 30 days and years as 360 days, then
		// rounds. Example: 90 s gives 1.5 Minutes, 7200 s gives 2.0 Hours, and 31,104,000 s is not
		// below the month limit, so it gives 1.0 Years.
		float value;
		String unit;
		
		if (activeTime < 60)
		{
			value = activeTime;
			unit = "Seconds";
		}
		else if (activeTime < 60 * 60)
		{
			value = activeTime / 60;
			unit = "Minutes";
		}
		else if (activeTime < 60 * 60 * 24)
		{
			value = activeTime / 60 / 60;
			unit = "Hours";
		}
		else if (activeTime < 60 * 60 * 24 * 30)
		{
			value = activeTime / 60 / 60 / 24;
			unit = "Days";
		}
		else if (activeTime < 60 * 60 * 24 * 30 * 12)
		{
			value = activeTime / 60 / 60 / 24 / 30;
			unit = "Months";
		}
		else
		{
			value = activeTime / 60 / 60 / 24 / 30 / 12;
			unit = "Years";
		}
		
		// Keeps two decimals through Math.round; for example, 1.23456 becomes 1.23.
		value = Math.round (value * 100f) / 100f;
		return new NumberUnit<> (value, unit);
	}
	
	
	
	private NumberUnit<Float> formatBigNumber (long packets)
	{
		float value;
		String unit;
		
		// The boundaries are uneven: 1000 stays plain, 1500 gives 1.5 thousand, 1,000,000 gives
		// 1.0 million, and exactly 1,000,000,000 gives 1000.0 million. Only larger counts switch
		// to billion.
		if (packets <= 1000)
		{
			value = packets;
			unit = "";
		}
		else if (packets < 1000000)
		{
			value = packets / 1000f;
			unit = "thousand";
		}
		else if (packets <= 1000000000)
		{
			value = packets / 1000000f;
			unit = "million";
		}
		else
		{
			value = packets / 1000000000f;
			unit = "billion";
		}
		
		value = Math.round (value * 100f) / 100f;
		return new NumberUnit<> (value, unit);
	}
	
	
	
	private String getTypeText (final DiscoveryData discoveryData)
	{
		boolean secureBeaconOn = !discoveryData.getSecureBeaconState ().equals (SecureBeaconState.OFF);
		// Secure beacons show a fixed secure label instead of the subtype label.
		return secureBeaconOn ? context.getString (R.string.radar_type_beacon_secure) : discoveryData.getSubType ().getLabel ();
	}
	
	
	
	private int getRssiImage (short rssi, boolean secureBeaconOn)
	{
		int resource = R.drawable.ic_wifi_strength_lock_outline_black_24dp;
		
		// 0 is the out-of-reach value from updateGlobalValues and maps to the outline icon.
		// Otherwise the rssi is compared with four thresholds from integer resources, strongest
		// first, using strict greater-than. An rssi equal to a threshold therefore drops to the
		// next lower level, and below the lowest threshold it gets the outline icon again.
		if (rssi == 0)
		{
			resource = secureBeaconOn ? R.drawable.ic_wifi_strength_lock_outline_black_24dp : R.drawable.ic_wifi_strength_outline_black_24dp;
		}
		else
		{
			if (rssi > context.getResources ().getInteger (R.integer.default_blestate4_rssi_min))
			{
				resource = secureBeaconOn ? R.drawable.ic_wifi_strength_4_lock_black_24dp : R.drawable.ic_wifi_strength_4_black_24dp;
			}
			else if (rssi > context.getResources ().getInteger (R.integer.default_blestate3_rssi_min))
			{
				resource = secureBeaconOn ? R.drawable.ic_wifi_strength_3_lock_black_24dp : R.drawable.ic_wifi_strength_3_black_24dp;
			}
			else if (rssi > context.getResources ().getInteger (R.integer.default_blestate2_rssi_min))
			{
				resource = secureBeaconOn ? R.drawable.ic_wifi_strength_2_lock_black_24dp : R.drawable.ic_wifi_strength_2_black_24dp;
			}
			else if (rssi > context.getResources ().getInteger (R.integer.default_blestate1_rssi_min))
			{
				resource = secureBeaconOn ? R.drawable.ic_wifi_strength_1_lock_black_24dp : R.drawable.ic_wifi_strength_1_black_24dp;
			}
			else
			{
				resource = secureBeaconOn ? R.drawable.ic_wifi_strength_lock_outline_black_24dp : R.drawable.ic_wifi_strength_outline_black_24dp;
			}
		}
		
		return resource;
	}
	
	
	
	private Object getReflectionValue (final Object clazz, final String methodGet)
	{
		try
		{
			// Any exception thrown by the call is logged and turned into null, which every caller
			// treats as not available.
			return Util.invokeMethod (clazz, methodGet);
		}
		catch (Exception e)
		{
			BlkiLog.error ("updateWelnovanValues.getReflectionValue.error: " + e.getMessage ());
		}
		
		return null;
	}
	
	
	
	private String getHardwareText (final DiscoveryData discoveryData)
	{
		try
		{
			// A null result makes the int cast throw, which the catch turns into null, so the row
			// shows "--".
			int hardware = (int) getReflectionValue (discoveryData, "getHardware");
			String hardwareValueText = String.valueOf (hardware);
			
			hardwareValueText += " (";
			
			// Example: 3 becomes "3 (1010-005)", 12 becomes "12 (--)", and 0 gives null, so the
			// row shows "--".
			switch (hardware)
			{
				case 0:
					return null;
				
				case 1:
					hardwareValueText += "1010-004";
					break;
				
				case 2:
					hardwareValueText += "1011-005";
					break;
				
				case 3:
					hardwareValueText += "1010-005";
					break;
				
				case 4:
					hardwareValueText += "1011-006";
					break;
				
				case 5:
					hardwareValueText += "1011-007";
					break;
				
				case 6:
					hardwareValueText += "1100-001";
					break;
				
				case 7:
					hardwareValueText += "1101-001";
					break;
				
				case 8:
					hardwareValueText += "1101-002";
					break;
				
				case 9:
					hardwareValueText += "1101-003";
					break;
				
				default:
					hardwareValueText += "--";
			}
			
			hardwareValueText += ")";
			
			return hardwareValueText;
		}
		catch (Exception e)
		{
			BlkiLog.error ("updateWelnovanValues.getHardware.error: " + e.getMessage ());
		}
		
		return null;
	}
	
	
	
	private double calculateTilt (int x, int y, int z, char axis)
	{
		// Returns the angle in degrees between the chosen axis and the measured vector, as acos of
		// the axis value over the vector length. Example: (1000, 0, 0) gives 0° for x and 90° for
		// y and z. An axis char other than x, y or z uses 0 and so gives 90°. An all-zero vector
		// gives 0/0, which for doubles is NaN rather than an exception, so NaN is returned.
		int axisIntValue = 0;
		
		switch (axis)
		{
			case 'x':
				axisIntValue = x;
				break;
			
			case 'y':
				axisIntValue = y;
				break;
			
			case 'z':
				axisIntValue = z;
				break;
		}
		
		double result = 0;
		
		try
		{
			double axisValue = axisIntValue;
			double measurement = Math.sqrt (Math.pow (x, 2) + Math.pow (y, 2) + Math.pow (z, 2));
			result = Math.acos (axisValue / measurement) * 180 / Math.PI;
		}
		catch (Exception e)
		{
			BlkiLog.error ("calculateTilt.error: " + e.getMessage ());
		}
		
		return result;
	}
	
	
	
	/**
	 * Pairs a display number with its unit word; the two formatters fill it and setTextView prints
	 * it.
	 */
	private class NumberUnit<E>
	{
		public E number;
		public String unit;
		
		NumberUnit (final E n, final String u)
		{
			number = n;
			unit = u;
		}
	}
	
	
	
	// ##### CLICK EVENTS IN FRAGMENT #####
	
	View.OnClickListener frameErrorsListener = new View.OnClickListener ()
	{
		@Override
		public void onClick (View view)
		{
			try
			{
				// Warnings are read again at click time, so the dialog reflects the current
				// discovery data rather than the values drawn earlier.
				LinkedList < String > frameErrors = (LinkedList < String >) getReflectionValue (getInfoScannerItem ().getDiscoveryData (), "getFrameWarnings");
				
				if (frameErrors != null && frameErrors.size () != 0)
				{
					// Duplicate warnings are counted: [a, b, a] gives the lines "2x: a" and "1x:
					// b", in HashMap iteration order, which need not match the warning order.
					HashMap < String, Integer > mapErrors = new HashMap<> ();
					
					for (String error : frameErrors)
					{
						mapErrors.put (error, (mapErrors.containsKey (error) ? mapErrors.get (error) + 1 : 1));
					}
					
					String errors = "";
					
					for (Map.Entry < String, Integer > entrySetError : mapErrors.entrySet ())
					{
						errors += entrySetError.getValue () + "x: " + entrySetError.getKey () + "\n";
					}
					
					// DialogActivity receives the title, text and button label as extras. NEW_TASK
					// allows starting it from a context that is not an Activity.
					Intent intent = new Intent (context, DialogActivity.class);
					intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra ("EXTRA_DIALOGTITLE", context.getString (R.string.show_welnovan_frameerrors));
					intent.putExtra ("EXTRA_DIALOGTEXT", errors);
					intent.putExtra ("EXTRA_POSBUTTONTEXT", context.getString (R.string.dialog_ok));
					context.startActivity (intent);
				}
			}
			catch (Exception e)
			{
				// A missing active item or a failed cast also ends here, so the click does
				// nothing.
				BlkiLog.error ("frameErrorsListener.error: " + e.getMessage ());
			}
		}
	};
	
	
	
	private void setFrameErrorsHandler (final View view)
	{
		// Both the label and the value open the same dialog.
		view.findViewById (R.id.welnovan_frameerrors_label).setOnClickListener (frameErrorsListener);
		view.findViewById (R.id.welnovan_frameerrors_value).setOnClickListener (frameErrorsListener);
	}
	
	
	
	// ##### UTIL METHODS #####
	
	private void setTextView (final View view, final int resourceId, final Object value, final Object defaultValue, final String addon)
	{
		((TextView) view.findViewById (resourceId)).setText (value == defaultValue || value.equals (defaultValue) ? "--" : value + " " + addon);
	}
	
	
	
	private void setVisibility (final View view, final int resourceId, final boolean isVisible)
	{
		// GONE removes the view from the layout, so hidden rows leave no gap.
		view.findViewById (resourceId).setVisibility (isVisible ? View.VISIBLE : View.GONE);
	}
	
	
	
	private String getEnabledText (final boolean enabled)
	{
		// Maps a flag to the on or off string used by every state row.
		return getString (enabled ? R.string.show_state_on : R.string.show_state_off);
	}
	
	
	
	// ##### GET #####
	
	@Override
	public int getTitle ()
	{
		return R.string.fragment_title_show_item;
	}
	
	
	
	@Override
	public boolean isSubFragment ()
	{
		return true;
	}
	
	
	
	@Override
	public int setNavItem ()
	{
		return R.id.nav_radar;
	}
}
