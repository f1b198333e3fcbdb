/*
 * Lets the user browse road cameras on three levels: states, the roads of a state, and the cameras
 * on a road. Each level is a new instance of this fragment, whose mode, state and road come from
 * its arguments, and tapping a state or road pushes the next level through the host fragment.
 * onResume reloads the items from CameraDatabase. The adapter renders strings as simple cells and
 * RoadCamera objects as camera cells, which load their image on demand and redraw when it arrives.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridemex.radarbot.cameras.CameraDatabase;
import com.bridemex.radarbot.cameras.RoadCamera;

import java.util.List;

import utils.common.text.StringUtils;

public class CamerasListFragment extends ProUpgradeAwareFragment implements AdapterView.OnItemClickListener{

	ListView listView;
	CameraAdapter adapter;

	int mode; // MODE_STATES, MODE_ROADS, MODE_CAMERAS
	String state;
	String road;

	// Dynamic data
	List items;

	private static final int MODE_STATES  = 0; // Provinces
	private static final int MODE_ROADS   = 1; // roads on a province
	private static final int MODE_CAMERAS = 2; // cameras on a road


	/**
	 * Top-level factory; it sets no state or road, so those fields read as null in onCreate.
	 */
	public static CamerasListFragment newStatesList() {
		CamerasListFragment frag = new CamerasListFragment();

		Bundle args = new Bundle();
		args.putInt("PARAM_MODE", MODE_STATES);
		frag.setArguments(args);

		return frag;
	}

	public static CamerasListFragment newRoadsList(String state) {
		CamerasListFragment frag = new CamerasListFragment();

		Bundle args = new Bundle();
		args.putInt("PARAM_MODE", MODE_ROADS);
		args.putString("PARAM_STATE", state);
		frag.setArguments(args);

		return frag;
	}

	public static CamerasListFragment newCamerasList(String state, String road) {
		CamerasListFragment frag = new CamerasListFragment();

		Bundle args = new Bundle();
		args.putInt("PARAM_MODE", MODE_CAMERAS);
		args.putString("PARAM_STATE", state);
		args.putString("PARAM_ROAD", road);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * The level is read from the arguments that one of the factories stored.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mode = args.getInt("PARAM_MODE");
		state = args.getString("PARAM_STATE");
		road = args.getString("PARAM_ROAD");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cameras_list, container, false);
	}

	/**
	 * Taps in camera mode do nothing. In the other modes the tapped string becomes a parameter of
	 * the next level, and in road mode this.state is carried down.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		switch(mode) {
			case MODE_STATES:
				String state = (String)items.get(position);
				getHostFragment().showChildFragment(newRoadsList(state));
				break;
			case MODE_ROADS:
				String road = (String)items.get(position);
				getHostFragment().showChildFragment(newCamerasList(this.state, road));
				break;
		}
	}

	/**
	 * Items are reloaded on every resume, so returning to a level shows fresh database results;
	 * the adapter notified here was created in onViewCreated, which runs before onResume.
	 */
	@Override public void onResume() {
		super.onResume();

		switch(mode) {
			case MODE_STATES:
				items = CameraDatabase.getStates();
				break;
			case MODE_ROADS:
				items = CameraDatabase.getRoadsForState(state);
				break;
			case MODE_CAMERAS:
				items = CameraDatabase.queryCameras(state, road);
				break;
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Camera mode shows no header; the other two modes each get their own title.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = view.findViewById(R.id.list);
		listView.setAdapter(adapter = new CameraAdapter());
		listView.setOnItemClickListener(this);

		TextView headerText = view.findViewById(R.id.headerText);

		switch(mode) {
			case MODE_STATES:
				headerText.setText(R.string.select_state_title);
				break;
			case MODE_ROADS:
				headerText.setText(R.string.select_road_title);
				break;
			default:
				headerText.setVisibility(View.GONE);
		}
	}

	/**
	 * One row per camera; its child views are looked up on first use and then cached.
	 */
	private class CameraCell extends LinearLayout {
		private TextView nameText;
		private ImageView cameraImage;
		private ProgressBar loadingIndicator;
		private ImageButton reloadButton;
		private ImageButton shareButton;

		RoadCamera camera;

		public CameraCell(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.camera_cell, this, true);
		}

		public RoadCamera getCamera() {
			return camera;
		}

		public ImageView getCameraImage() {
			if(cameraImage == null)
				cameraImage = findViewById(R.id.cameraImage);

			return cameraImage;
		}

		public ProgressBar getLoadingIndicator() {
			if(loadingIndicator == null)
				loadingIndicator = findViewById(R.id.loadingIndicator);

			return loadingIndicator;
		}

		public TextView getNameText() {
			if(nameText == null)
				nameText = findViewById(R.id.nameText);

			return nameText;
		}

		public ImageButton getReloadButton() {
			if(reloadButton == null)
				reloadButton = findViewById(R.id.reloadButton);

			return reloadButton;
		}

		public ImageButton getShareButton() {
			if(shareButton == null)
				shareButton = findViewById(R.id.shareButton);

			return shareButton;
		}

		/**
		 * When a recycled cell is bound to a different camera, the previous camera is released
		 * first; rebinding the same camera keeps it.
		 */
		public void bind(RoadCamera camera) {
			if(camera != this.camera && this.camera != null) {
				this.camera.release();
			}

			this.camera = camera;

			getNameText().setText(StringUtils.format("%s - %s", camera.road, camera.name));
			// The bitmap may still be null while loading; getView then shows the loading
			// indicator.
			getCameraImage().setImageBitmap(camera.bitmap);
		}
	}

	private class SimpleCell extends LinearLayout {
		private ImageView icon;
		private TextView text;

		public SimpleCell(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.simple_cell, this, true);
		}

		public void setIcon(int resId) {
			if(icon == null)
				icon = findViewById(R.id.icon);

			icon.setImageResource(resId);
		}

		public void setText(String text) {
			if(this.text == null)
				this.text = findViewById(R.id.text);

			this.text.setText(text);
		}
	}

	/**
	 * Works over the fragment's items list, which holds Strings in state and road modes and
	 * RoadCamera objects in camera mode; getView casts by mode.
	 */
	private class CameraAdapter extends BaseAdapter {

		/**
		 * One listener is shared by all cells; the clicked button's tag, set in getView, carries
		 * its cell.
		 */
		private final View.OnClickListener reloadClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				CameraCell cell = (CameraCell)view.getTag();
				RoadCamera cam = cell.getCamera();
				// A reload is skipped while one is in progress; when it finishes, the list redraws
				// and getView hides the indicator once a bitmap is present.
				if(!cam.isLoading()) {
					cell.getLoadingIndicator().setVisibility(View.VISIBLE);
					cam.reload(new RoadCamera.OnLoadedListener() {
						@Override
						public void onLoaded(RoadCamera camera) {
							notifyDataSetChanged();
						}
					});
				}
			}
		};

		private final View.OnClickListener shareClickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				CameraCell cell = (CameraCell)v.getTag();
				RoadCamera cam = cell.getCamera();
				AppUtils.shareCamera(getContext(), cam);
			}
		};

		@Override public int getCount() {
			// Returns 0 until the first onResume has loaded the items.
			return items != null? items.size() : 0;
		}

		@Override public Object getItem(int position) {
			return items.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * Each fragment instance has a single mode, so a recycled view is always the cell type
		 * that this mode creates, and the casts hold.
		 */
		@Override public View getView(int position, View view, ViewGroup parent) {
			switch(mode) {
				case MODE_STATES:
				case MODE_ROADS:
					if(view == null) {
						view = new SimpleCell(getContext());
					}

					SimpleCell simpleCell = (SimpleCell)view;
					String name = (String)items.get(position);

					simpleCell.setIcon(mode == MODE_STATES? R.drawable.icono_pin_camara_provincias : R.drawable.icono_camara_carretera);
					simpleCell.setText(name);

					break;
				default:
					if(view == null) {
						view = new CameraCell(getContext());
					}

					CameraCell cameraCell = (CameraCell)view;
					RoadCamera camera = (RoadCamera)items.get(position);
					cameraCell.bind(camera);

					// If the camera has no bitmap yet, the indicator is shown and a load starts;
					// its callback redraws the list, which runs this branch again with the bitmap
					// set.
					if(camera.bitmap != null)
						cameraCell.getLoadingIndicator().setVisibility(View.INVISIBLE);
					else {
						cameraCell.getLoadingIndicator().setVisibility(View.VISIBLE);
						camera.load(new RoadCamera.OnLoadedListener() {
							@Override public void onLoaded(RoadCamera camera) {
								notifyDataSetChanged();
							}
						});
					}

					// Tags are set on every bind, so recycled buttons point at their current cell.
					cameraCell.getReloadButton().setTag(cameraCell);
					cameraCell.getReloadButton().setOnClickListener(reloadClickListener);

					cameraCell.getShareButton().setTag(cameraCell);
					cameraCell.getShareButton().setOnClickListener(shareClickListener);

					break;
			}

			return view;
		}
	}
}
