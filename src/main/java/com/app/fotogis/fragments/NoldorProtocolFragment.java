/*
 * Edits one protocol record stored through DBFlow and sends it to the server when the form is
 * saved. onCreateView loads a record by id, or the newest unfinished record for the signed-in user
 * and project (asking whether to resume it), or inserts a new one. Every field change is written
 * back to that record by saveProtocolState. Navigation to the signature, map, camera and gallery
 * screens always saves first and passes only currentProtocolId and protocolType. savePDF validates
 * and marks the record finished, then uploads it as a multipart form, or keeps it unsynchronized
 * when offline. Photos picked in the system gallery go through an event, onActivityResult,
 * background save threads and a count of PhotoSavedEvents before the map opens.
 */
package com.app.fotogis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.OnPhotosRestoreActionEvent;
import com.app.fotogis.modules.bus.events.PhotoSavedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.runnables.PhotoSaveRunnable;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The controls are wired only by setOnClickListeners, which runs at the end of newProtocol and
 * fillFieldsWithProtocolData. So no listener fires until currentProtocol and currentProtocolId
 * point at a stored record.
 */
public class NoldorProtocolFragment extends BaseFragment {

	/**
	 * Request code for the system gallery pick started in onPhotosRestoreActionEvent.
	 * onActivityResult checks for it.
	 */
	private final static int SELECT_PHOTO = 1;

	private ImageButton savePDF;
	private ImageButton backButton;
	private AppCompatImageButton photosBtn;
	private LinearLayout photosLayout;
	private ScrollView scrollView;
	private EditText etFirstName;
	private EditText etSecondName;
	private EditText etStreet;
	private EditText etHouseNumber;
	private EditText etPostalCode;
	private EditText etCity;
	private EditText etArea;
	private EditText etPhoneNumber;
	private EditText etMobilePhoneNumber;
	private EditText etEmail;
	private EditText etCableLength;
	private EditText etCableInfo;
	private EditText etDate;
	private EditText etSignatureCity;
	private EditText etVertragsID;
	private RadioButton rbMale;
	private RadioButton rbFemale;
	private RadioButton rbEft;
	private RadioButton rbMft;
	private RadioButton rbBusiness;
	private RadioButton rbYes;
	private RadioButton rbNo;
	private RadioButton rbBasement;
	private RadioButton rbHouseRoom;
	private RadioButton rbOutdoor;
	private RadioButton rbConstruction;
	private RadioButton rbConstructionAndTrench;
	private RadioButton rbCableInTube;
	private CheckBox chbConstruction;
	private CheckBox chbConstructionAndTrench;
	private AppCompatImageButton satelliteBtn;
	private AppCompatImageButton signatureOwnerBtn;
	private AppCompatImageButton signatureWorkerBtn;
	private ImageView satelliteImage;
	private ImageView signatureOwnerImage;
	private ImageView signatureWorkerImage;
	/**
	 * Holds the photos dialog currently shown, so the button listeners inside it can dismiss it
	 * through this field.
	 */
	private Dialog dialogPhotos;

	/**
	 * Passed to every screen opened from here and to Rest createProtocol, together with the record
	 * id.
	 */
	private String protocolType = "NOLDOR";
	/**
	 * -1 means no stored record is known yet. All checks compare with > -1.
	 */
	private int currentProtocolId = -1;
	private Toast errorToast;
	/**
	 * Progress of a system-gallery import: allPhotosCount is set in onActivityResult before any
	 * save thread starts, and onPhotoSavedEvent raises synchedPhotosCount until the two match.
	 */
	private int allPhotosCount, synchedPhotosCount;
	private NoldorProtocol currentProtocol;

	public static NoldorProtocolFragment newInstance() {
		return new NoldorProtocolFragment();
	}


	/**
	 * The id is stored under the same "currentProtocolId" key that onCreate and
	 * onSaveInstanceState use.
	 */
	public static BaseFragment newInstance(int protocolId) {
		return new NoldorProtocolFragment().addArgumentInt("currentProtocolId", protocolId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved state wins over the arguments, which are read only while the id is still -1.
		// Example: a fragment opened without arguments creates record 12; after recreation the
		// bundle yields 12, so no second record is inserted.
		if (savedInstanceState != null) {
			currentProtocolId = savedInstanceState.getInt("currentProtocolId", currentProtocolId);
		}
		if (getArguments() != null) {
			if (currentProtocolId == -1) {
				currentProtocolId = getArgumentInt("currentProtocolId", currentProtocolId);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_noldor_protocol, container, false);
		findViewsById(view);
		// A known id opens that record directly with no resume prompt, and then attaches the
		// listeners through fillFieldsWithProtocolData.
		if (currentProtocolId > -1) {
			currentProtocol = SQLite.select()
					.from(NoldorProtocol.class)
					.where(NoldorProtocol_Table.id.eq(currentProtocolId))
					.querySingle();
			fillFieldsWithProtocolData();
		} else {
			// Newest unfinished record (creation timestamp descending) that matches both the
			// current user's project code and email.
			currentProtocol = SQLite.select()
					.from(NoldorProtocol.class)
					.where(NoldorProtocol_Table.finished.eq(false))
					.and(NoldorProtocol_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
					.and(NoldorProtocol_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
					.orderBy(NoldorProtocol_Table.creationDateTimestamp, false)
					.querySingle();
			// When the query finds nothing, or isNotEmpty reports false, a fresh record is
			// inserted. An empty unfinished row found here is left in the table as it is.
			if (currentProtocol != null && currentProtocol.isNotEmpty()) {
				// The dialog cannot be cancelled, so one of its two buttons must run. Both
				// branches end in setOnClickListeners, and the form stays inert until the user
				// chooses.
				AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
				builder.setTitle(IM.context().getResources().getString(R.string.fragment_pdf_continue_with_unfinished));
				builder.setCancelable(false);
				builder.setPositiveButton(IM.context().getResources().getString(R.string.fragment_pdf_finish), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentProtocolId = currentProtocol.getId();
						fillFieldsWithProtocolData();
					}
				});
				builder.setNegativeButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Marking the record finished keeps the unfinished query above from
						// offering it again. It is also flagged synchronized before a new record
						// replaces it.
						currentProtocol.setFinished(true);
						currentProtocol.setSynchronizedProtocol(true);
						currentProtocol.update();
						newProtocol();
					}
				});
				builder.show();
			} else {
				newProtocol();
			}
		}
		return view;
	}

	/**
	 * Builds a new record with a random local UUID, the creation time, the device brand and model,
	 * and the user's project code and email. The date is prefilled with today. Calendar.MONTH is
	 * zero-based, so 5 March passes month 2 to getDateFormatted, the same convention
	 * DatePickerDialog uses in showDatePickerDialog.
	 */
	private void newProtocol() {
		currentProtocol = new NoldorProtocol();
		currentProtocol.setLocalId(UUID.randomUUID().toString());
		currentProtocol.setCreationDateTimestamp(System.currentTimeMillis());
		String device = Build.BRAND + " " + Build.MODEL;
		currentProtocol.setDevice(device);
		currentProtocol.setProjectCode(CurrentUserUtils.getUser().getProjectCode());
		currentProtocol.setUserEmail(CurrentUserUtils.getUser().getEmail());
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String date = CurrentUserUtils.getDateFormatted(day, month, year);
		etDate.setText(date);
		currentProtocol.setDate(date);
		// insert must come before getId so that the database has assigned the id kept in
		// currentProtocolId.
		currentProtocol.insert();
		currentProtocolId = currentProtocol.getId();
		setOnClickListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means the back, photo-saved and restore
		// events below are handled only while the fragment is resumed.
		if (getActions() != null) {
			getActions().bottomBar().hide();
		}
		EventBus.getDefault().register(this);
		EventBus.getDefault().post(new NavigateToEvent("protocol"));
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is written until a record exists, so onCreate keeps -1 and falls back to the
		// arguments.
		if (currentProtocolId > -1) {
			outState.putInt("currentProtocolId", currentProtocolId);
		}
	}

	/**
	 * Must run before fillFieldsWithProtocolData or newProtocol, since both write into these
	 * views.
	 */
	private void findViewsById(View view) {
		backButton = view.findViewById(R.id.fragment_noldor_back_button);
		savePDF = view.findViewById(R.id.fragment_noldor_save_button);
		signatureOwnerBtn = view.findViewById(R.id.fragment_noldor_signature_owner_ibtn);
		signatureWorkerBtn = view.findViewById(R.id.fragment_noldor_signature_worker_ibtn);
		satelliteBtn = view.findViewById(R.id.fragment_noldor_satellite_ibtn);
		satelliteImage = view.findViewById(R.id.fragment_noldor_satellite_image);
		signatureOwnerImage = view.findViewById(R.id.fragment_noldor_signature_owner_image);
		signatureWorkerImage = view.findViewById(R.id.fragment_noldor_signature_worker_image);
		photosBtn = view.findViewById(R.id.fragment_noldor_photos_ibtn);
		photosLayout = view.findViewById(R.id.fragment_noldor_photos);
		etFirstName = view.findViewById(R.id.fragment_noldor_first_name);
		etSecondName = view.findViewById(R.id.fragment_noldor_second_name);
		etStreet = view.findViewById(R.id.fragment_noldor_street);
		etHouseNumber = view.findViewById(R.id.fragment_noldor_house_number);
		etPostalCode = view.findViewById(R.id.fragment_noldor_postal_code);
		etCity = view.findViewById(R.id.fragment_noldor_city);
		etArea = view.findViewById(R.id.fragment_noldor_area);
		etPhoneNumber = view.findViewById(R.id.fragment_noldor_phone_number);
		etMobilePhoneNumber = view.findViewById(R.id.fragment_noldor_mobile);
		etEmail = view.findViewById(R.id.fragment_noldor_email);
		etCableLength = view.findViewById(R.id.fragment_noldor_cable_length);
		etCableInfo = view.findViewById(R.id.fragment_noldor_cable_info);
		etSignatureCity = view.findViewById(R.id.fragment_noldor_signature_city);
		etVertragsID = view.findViewById(R.id.fragment_noldor_vertrags);
		chbConstruction = view.findViewById(R.id.fragment_noldor_chb_open_construction_in);
		chbConstructionAndTrench = view.findViewById(R.id.fragment_noldor_chb_open_construction_in_and_trench);
		etDate = view.findViewById(R.id.fragment_noldor_date);
		rbMale = view.findViewById(R.id.fragment_noldor_rb_gender_male);
		rbFemale = view.findViewById(R.id.fragment_noldor_rb_gender_female);
		rbEft = view.findViewById(R.id.fragment_noldor_rb_building_efh);
		rbMft = view.findViewById(R.id.fragment_noldor_rb_building_mfh);
		rbBusiness = view.findViewById(R.id.fragment_noldor_rb_building_business);
		rbYes = view.findViewById(R.id.fragment_noldor_rb_basement_yes);
		rbNo = view.findViewById(R.id.fragment_noldor_rb_basement_no);
		rbBasement = view.findViewById(R.id.fragment_noldor_rb_building_update_basement);
		rbHouseRoom = view.findViewById(R.id.fragment_noldor_rb_building_update_house_closing_room);
		rbOutdoor = view.findViewById(R.id.fragment_noldor_rb_building_update_outdoor);
		rbConstruction = view.findViewById(R.id.fragment_noldor_rb_cable_routing_open_construction);
		rbConstructionAndTrench = view.findViewById(R.id.fragment_noldor_rb_cable_routing_open_construction_and_trenchles);
		rbCableInTube = view.findViewById(R.id.fragment_noldor_rb_cable_routing_in_tube);
		scrollView = view.findViewById(R.id.fragment_noldor_scroll);
	}

	/**
	 * Each listener that leaves this screen calls saveProtocolState first, so the stored record
	 * matches the form when another screen is handed only the id.
	 */
	private void setOnClickListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBack();
			}
		});
		signatureOwnerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProtocolState();
				getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "owner"), false);
			}
		});
		signatureWorkerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProtocolState();
				getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "worker"), false);
			}
		});
		signatureOwnerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProtocolState();
				getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "owner"), false);
			}
		});
		signatureWorkerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProtocolState();
				getActions().navigateTo(SignatureFragment.newInstance(currentProtocolId, protocolType, "worker"), false);
			}
		});
		savePDF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePDF();
			}
		});
		satelliteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProtocolState();
				// Unlike the satellite image below, this button checks only Tools.allowMapView,
				// not location or permissions.
				if (Tools.allowMapView()) {
					getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);
				}
			}
		});
		satelliteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProtocolState();
				// checkIfLocationIsEnabled shows its own dialog and returns false when both
				// providers are off, so this tap then does nothing more.
				if (checkIfLocationIsEnabled()) {
					if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
						saveProtocolState();
						if (Tools.allowMapView()) {
							getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType), false);
						}
					} else {
						// This fragment has no permission-result handler, so after granting, the
						// user has to tap again to open the map.
						Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
					}
				}
			}
		});
		photosBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap. This local variable hides the field, and the
				// field is set to the same dialog before show, so the buttons that dismiss through
				// the field close this dialog.
				Dialog dialogPhotos = new Dialog(getContext());
				dialogPhotos.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPhotos.setContentView(R.layout.pdf_fragment_photos);
				((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_cancel_btn)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NoldorProtocolFragment.this.dialogPhotos.dismiss();
					}
				});
				((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_camera_btn)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkIfLocationIsEnabled()) {
							if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
								NoldorProtocolFragment.this.dialogPhotos.dismiss();
								saveProtocolState();
								getActions().navigateTo(Camera2Fragment.newInstance(currentProtocolId, protocolType), false);
							} else {
								Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
							}
						}
					}
				});
				((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_app_gallery_btn)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NoldorProtocolFragment.this.dialogPhotos.dismiss();
						saveProtocolState();
						getActions().navigateTo(GalleryFragment.newInstance(currentProtocolId, protocolType), true);
					}
				});
				((Button) dialogPhotos.findViewById(R.id.pdf_fragment_photos_system_gallery_btn)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NoldorProtocolFragment.this.dialogPhotos.dismiss();
						// The system picker itself is launched from onPhotosRestoreActionEvent
						// when an event with restored false arrives.
						Tools.checkIfThereAreNotFinishedPhotos();
					}
				});
				NoldorProtocolFragment.this.dialogPhotos = dialogPhotos;
				// The window is made non-focusable while it is shown, and takes the activity's
				// system UI visibility flags copied on the next line. The flag is cleared after
				// show so the dialog's buttons receive input.
				NoldorProtocolFragment.this.dialogPhotos.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				NoldorProtocolFragment.this.dialogPhotos.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
				NoldorProtocolFragment.this.dialogPhotos.show();
				NoldorProtocolFragment.this.dialogPhotos.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		});
		etDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});
		// The gender buttons have no validation error to clear, so they only save.
		View.OnClickListener rbSetStateListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProtocolState();
			}
		};
		rbMale.setOnClickListener(rbSetStateListener);
		rbFemale.setOnClickListener(rbSetStateListener);
		// Clears the error markers that validateFields put on this group once any of its buttons
		// is chosen, then saves.
		View.OnClickListener rbBuildingErrorListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoldorProtocolFragment.this.rbEft.setError(null);
				NoldorProtocolFragment.this.rbMft.setError(null);
				NoldorProtocolFragment.this.rbBusiness.setError(null);
				saveProtocolState();
			}
		};
		rbEft.setOnClickListener(rbBuildingErrorListener);
		rbMft.setOnClickListener(rbBuildingErrorListener);
		rbBusiness.setOnClickListener(rbBuildingErrorListener);
		View.OnClickListener rbBasementErrorListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbYes.setError(null);
				rbNo.setError(null);
				saveProtocolState();
			}
		};
		rbYes.setOnClickListener(rbBasementErrorListener);
		rbNo.setOnClickListener(rbBasementErrorListener);
		View.OnClickListener rbBuildingUpdateErrorListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoldorProtocolFragment.this.rbBasement.setError(null);
				NoldorProtocolFragment.this.rbHouseRoom.setError(null);
				NoldorProtocolFragment.this.rbOutdoor.setError(null);
				saveProtocolState();
			}
		};
		rbBasement.setOnClickListener(rbBuildingUpdateErrorListener);
		rbHouseRoom.setOnClickListener(rbBuildingUpdateErrorListener);
		rbOutdoor.setOnClickListener(rbBuildingUpdateErrorListener);
		View.OnClickListener rbCableRoutingErrorListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoldorProtocolFragment.this.rbConstruction.setError(null);
				NoldorProtocolFragment.this.rbConstructionAndTrench.setError(null);
				NoldorProtocolFragment.this.rbCableInTube.setError(null);
				saveProtocolState();
			}
		};
		rbConstruction.setOnClickListener(rbCableRoutingErrorListener);
		rbConstructionAndTrench.setOnClickListener(rbCableRoutingErrorListener);
		rbCableInTube.setOnClickListener(rbCableRoutingErrorListener);
			// Saves in both onTextChanged and afterTextChanged, so each edit writes the record
			// twice. fillFieldsWithProtocolData sets its text before this watcher is attached, so
			// loading does not trigger saves. etDate is not watched, so a picked date is stored
			// only at the next saveProtocolState call.
			TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				saveProtocolState();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				saveProtocolState();
			}
		};
		etFirstName.addTextChangedListener(tw);
		etSecondName.addTextChangedListener(tw);
		etStreet.addTextChangedListener(tw);
		etHouseNumber.addTextChangedListener(tw);
		etPostalCode.addTextChangedListener(tw);
		etCity.addTextChangedListener(tw);
		etArea.addTextChangedListener(tw);
		etEmail.addTextChangedListener(tw);
		etPhoneNumber.addTextChangedListener(tw);
		etMobilePhoneNumber.addTextChangedListener(tw);
		etCableLength.addTextChangedListener(tw);
		etCableInfo.addTextChangedListener(tw);
		etSignatureCity.addTextChangedListener(tw);
		etVertragsID.addTextChangedListener(tw);
	}

	/**
	 * Saves first, so validation and upload see the current form. An invalid form leaves the
	 * record unfinished, and validateFields has already shown the reason.
	 */
	public void savePDF() {
		saveProtocolState();
		if (validateFields()) {
			// The record is finished before the upload starts. The online branch sets
			// synchronizedProtocol only when the response counts as success. The offline branch
			// sets it false explicitly and goes straight to the protocol list.
			currentProtocol.setFinished(true);
			currentProtocol.update();
			if (Rest.isDeviceOnline(false)) {
				uploadProtocol();
			} else {
				currentProtocol.setSynchronizedProtocol(false);
				currentProtocol.update();
				Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved_offline), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				getActions().navigateTo(ProtocolsFragment.newInstance(), false);
			}
		}
	}

	/**
	 * Builds a multipart form from currentProtocol. Null text fields are left out rather than sent
	 * empty. The two checkbox flags, latitude, longitude and device are always added. Image parts
	 * are added only when their record flags are set, and each image is read from a PNG named by
	 * prefix and id in the app's external Pictures directory. The loading animation shown here is
	 * hidden in both callbacks.
	 */
	private void uploadProtocol() {
		if (getActions() != null) {
			getActions().showAnimation();
		}
		MultipartBody.Builder mBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM);
		if (currentProtocol.getGender() != null) {
			mBody.addFormDataPart("gender", currentProtocol.getGender());
		}
		if (currentProtocol.getFirstName() != null) {
			mBody.addFormDataPart("firstName", currentProtocol.getFirstName());
		}
		if (currentProtocol.getSecondName() != null) {
			mBody.addFormDataPart("secondName", currentProtocol.getSecondName());
		}
		if (currentProtocol.getStreet() != null) {
			mBody.addFormDataPart("street", currentProtocol.getStreet());
		}
		if (currentProtocol.getHouseNumber() != null) {
			mBody.addFormDataPart("houseNumber", currentProtocol.getHouseNumber());
		}
		if (currentProtocol.getPostalCode() != null) {
			mBody.addFormDataPart("postalCode", currentProtocol.getPostalCode());
		}
		if (currentProtocol.getCity() != null) {
			mBody.addFormDataPart("city", currentProtocol.getCity());
		}
		if (currentProtocol.getArea() != null) {
			mBody.addFormDataPart("area", currentProtocol.getArea());
		}
		if (currentProtocol.getPhoneNumber() != null) {
			mBody.addFormDataPart("phoneNumber", currentProtocol.getPhoneNumber());
		}
		if (currentProtocol.getMobilePhoneNumber() != null) {
			mBody.addFormDataPart("mobilePhoneNumber", currentProtocol.getMobilePhoneNumber());
		}
		if (currentProtocol.getEmail() != null) {
			mBody.addFormDataPart("email", currentProtocol.getEmail());
		}
		if (currentProtocol.getBuilding() != null) {
			mBody.addFormDataPart("building", currentProtocol.getBuilding());
		}
		if (currentProtocol.getBasement() != null) {
			mBody.addFormDataPart("basement", currentProtocol.getBasement());
		}
		if (currentProtocol.getBuildingUpdate() != null) {
			mBody.addFormDataPart("buildingUpdate", currentProtocol.getBuildingUpdate());
		}
		if (currentProtocol.getCableLength() != null) {
			// Double.toString formatting, e.g. 12.5 is sent as "12.5" and 12 as "12.0".
			mBody.addFormDataPart("cableLength", currentProtocol.getCableLength().toString());
		}
		if (currentProtocol.getCableRouting() != null) {
			mBody.addFormDataPart("cableRouting", currentProtocol.getCableRouting());
		}
		if (currentProtocol.getCableOtherInfo() != null) {
			mBody.addFormDataPart("cableOtherInfo", currentProtocol.getCableOtherInfo());
		}
		if (currentProtocol.getDate() != null) {
			// The date picked in the form is sent at the creation time of day.
			mBody.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
		}
		if (currentProtocol.getSignatureCity() != null) {
			mBody.addFormDataPart("signatureCity", currentProtocol.getSignatureCity());
		}
		if (currentProtocol.getVertragsID() != null) {
			mBody.addFormDataPart("vertragsID", currentProtocol.getVertragsID());
		}
		// Sent as "true" or "false" whatever the checkbox state.
		mBody.addFormDataPart("openConstructionTo30cm", String.valueOf(currentProtocol.isOpenConstructionTo30cm()));
		mBody.addFormDataPart("openConstructionAndTranchlessTo30cm", String.valueOf(currentProtocol.isOpenConstructionAndTranchlessTo30cm()));
		if (currentProtocol.hasSatelliteImage()) {
			// For id 42 this is satellite_42.png. fillFieldsWithProtocolData and the
			// show*Signature methods build the same names for display.
			File imgFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocolId + ".png");
			mBody.addFormDataPart("satelliteViewImage", imgFile.getName(),
					RequestBody.create(MediaType.parse("multipart/form-data"), imgFile));
		}
		if (currentProtocol.isOwnerSignature()) {
			File imgFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "owner_" + currentProtocolId + ".png");
			mBody.addFormDataPart("ownerSignature", imgFile.getName(),
					RequestBody.create(MediaType.parse("multipart/form-data"), imgFile));
		}
		if (currentProtocol.isWorkerSignature()) {
			File imgFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "worker_" + currentProtocolId + ".png");
			mBody.addFormDataPart("workerSignature", imgFile.getName(),
					RequestBody.create(MediaType.parse("multipart/form-data"), imgFile));
		}
		mBody.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
		mBody.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
		mBody.addFormDataPart("device", currentProtocol.getDevice());
		if (currentProtocol.getLocalId() != null) {
			mBody.addFormDataPart("localId", currentProtocol.getLocalId());
		}
		// Each stored photo path is looked up as a Photo row, and the row's UUID is sent as an
		// attachment id. The index advances for every path even when no row matches, so indices
		// can skip: paths a, b, c with no row for b give attachmentsIds[0] and attachmentsIds[2].
		List<String> photos = currentProtocol.getPhotosPathArray();
		int index = 0;
		if (photos != null && !photos.isEmpty()) {
			for (String photo : photos) {
				Photo p = SQLite
						.select()
						.from(Photo.class)
						.where(Photo_Table.imageFilePath.eq(photo)).querySingle();
				if (p != null) {
					mBody.addFormDataPart("attachmentsIds[" + index + "]", p.getUuid());
				}
				index++;
			}
		}
		MultipartBody body = mBody.build();
		Rest.getRest().createProtocol(body, protocolType).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				try {
					// HTTP 409 is handled like success: the record is flagged synchronized and the
					// user is taken to the protocol list.
					if (response.isSuccessful() || response.code() == 409) {
						currentProtocol.setSynchronizedProtocol(true);
						currentProtocol.update();
						Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_saved), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						getActions().navigateTo(ProtocolsFragment.newInstance(), false);
					} else {
						Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
					if (getActions() != null) {
						getActions().hideAnimation();
					}
				} catch (Exception e) {
					// Errors inside the callback, such as getString on a detached fragment
					// throwing IllegalStateException, are only logged. In that case the animation
					// may stay visible.
					Log.e("CrateProtocolException", e.toString());
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				try {
						Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_save_error), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					if (getActions() != null) {
						getActions().hideAnimation();
					}
				} catch (Exception e) {
					Log.e("CrateProtocolException", e.toString());
				}
			}
		});
	}

	/**
	 * Copies every control into currentProtocol and persists it with update. An empty text field
	 * stores null, so clearing a field clears the stored value. A radio group with nothing checked
	 * leaves its stored value as it was. The codes written here are the ones
	 * fillFieldsWithProtocolData compares against when loading.
	 */
	public void saveProtocolState() {
		if (rbMale.isChecked()) {
			currentProtocol.setGender("MALE");
		} else if (rbFemale.isChecked()) {
			currentProtocol.setGender("FEMALE");
		}
		if (!etFirstName.getText().toString().isEmpty()) {
			currentProtocol.setFirstName(etFirstName.getText().toString());
		} else {
			currentProtocol.setFirstName(null);
		}
		if (!etSecondName.getText().toString().isEmpty()) {
			currentProtocol.setSecondName(etSecondName.getText().toString());
		} else {
			currentProtocol.setSecondName(null);
		}
		if (!etStreet.getText().toString().isEmpty()) {
			currentProtocol.setStreet(etStreet.getText().toString());
		} else {
			currentProtocol.setStreet(null);
		}
		if (!etHouseNumber.getText().toString().isEmpty()) {
			currentProtocol.setHouseNumber(etHouseNumber.getText().toString());
		} else {
			currentProtocol.setHouseNumber(null);
		}
		if (!etPostalCode.getText().toString().isEmpty()) {
			currentProtocol.setPostalCode(etPostalCode.getText().toString());
		} else {
			currentProtocol.setPostalCode(null);
		}
		if (!etCity.getText().toString().isEmpty()) {
			currentProtocol.setCity(etCity.getText().toString());
		} else {
			currentProtocol.setCity(null);
		}
		if (!etArea.getText().toString().isEmpty()) {
			currentProtocol.setArea(etArea.getText().toString());
		} else {
			currentProtocol.setArea(null);
		}
		if (!etPhoneNumber.getText().toString().isEmpty()) {
			currentProtocol.setPhoneNumber(etPhoneNumber.getText().toString());
		} else {
			currentProtocol.setPhoneNumber(null);
		}
		if (!etMobilePhoneNumber.getText().toString().isEmpty()) {
			currentProtocol.setMobilePhoneNumber(etMobilePhoneNumber.getText().toString());
		} else {
			currentProtocol.setMobilePhoneNumber(null);
		}
		if (!etEmail.getText().toString().isEmpty()) {
			currentProtocol.setEmail(etEmail.getText().toString());
		} else {
			currentProtocol.setEmail(null);
		}
		if (rbEft.isChecked()) {
			currentProtocol.setBuilding("EFH");
		} else if (rbMft.isChecked()) {
			currentProtocol.setBuilding("MFH");
		} else if (rbBusiness.isChecked()) {
			currentProtocol.setBuilding("GEWERBE");
		}
		if (rbYes.isChecked()) {
			// Stored as the strings "true" and "false". fillFieldsWithProtocolData checks only for
			// "true" when loading.
			currentProtocol.setBasement("true");
		} else if (rbNo.isChecked()) {
			currentProtocol.setBasement("false");
		}
		if (rbBasement.isChecked()) {
			currentProtocol.setBuildingUpdate("KELLER");
		} else if (rbHouseRoom.isChecked()) {
			currentProtocol.setBuildingUpdate("HAUSANSCHLUSSRAUM");
		} else if (rbOutdoor.isChecked()) {
			currentProtocol.setBuildingUpdate("OUTDOOR");
		}
		// An empty or unparsable length clears the stored cableLength.
		if (!etCableLength.getText().toString().isEmpty()) {
			try {
				currentProtocol.setCableLength(Double.parseDouble(etCableLength.getText().toString()));
			} catch (Exception e) {
				currentProtocol.setCableLength(null);
			}
		} else {
			currentProtocol.setCableLength(null);
		}
		if (rbConstruction.isChecked()) {
			currentProtocol.setCableRouting("OPEN_CONSTRUCTION");
		} else if (rbConstructionAndTrench.isChecked()) {
			currentProtocol.setCableRouting("OPEN_CONSTRUCTION_AND_TRANCHLESS");
		} else if (rbCableInTube.isChecked()) {
			currentProtocol.setCableRouting("EMPTY_CONDUIT");
		}
		if (!etCableInfo.getText().toString().isEmpty()) {
			currentProtocol.setCableOtherInfo(etCableInfo.getText().toString());
		} else {
			currentProtocol.setCableOtherInfo(null);
		}
		if (!etDate.getText().toString().isEmpty()) {
			currentProtocol.setDate(etDate.getText().toString());
		} else {
			currentProtocol.setDate(null);
		}
		if (!etSignatureCity.getText().toString().isEmpty()) {
			currentProtocol.setSignatureCity(etSignatureCity.getText().toString());
		} else {
			currentProtocol.setSignatureCity(null);
		}
		if (!etVertragsID.getText().toString().isEmpty()) {
			currentProtocol.setVertragsID(etVertragsID.getText().toString());
		} else {
			currentProtocol.setVertragsID(null);
		}
		// These flags follow the checkboxes, so unticking a box resets a stored true.
		currentProtocol.setOpenConstructionTo30cm(chbConstruction.isChecked());
		currentProtocol.setOpenConstructionAndTranchlessTo30cm(chbConstructionAndTrench.isChecked());
		currentProtocol.update();
	}

	/**
	 * Returns false and shows one toast when a check fails. All error markers are cleared first,
	 * so only the groups still missing a choice are marked. Four radio groups must each have a
	 * choice, and a satellite image must exist. The photo limit is checked only when everything
	 * else passed. A missing satellite image replaces the generic message with the location
	 * message.
	 */
	public boolean validateFields() {
		String errorMessage = getString(R.string.fragment_pdf_error_mandatory_fields);
		boolean correct = true;
		Animation shake = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);
		rbEft.setError(null);
		rbMft.setError(null);
		rbBusiness.setError(null);
		rbYes.setError(null);
		rbNo.setError(null);
		rbBasement.setError(null);
		rbHouseRoom.setError(null);
		rbOutdoor.setError(null);
		rbConstruction.setError(null);
		rbConstructionAndTrench.setError(null);
		rbCableInTube.setError(null);
		if (!rbEft.isChecked() && !rbMft.isChecked() && !rbBusiness.isChecked()) {
			correct = false;
			rbEft.startAnimation(shake);
			// An empty error string shows the error icon with no message text. The group listeners
			// in setOnClickListeners clear it again.
			rbEft.setError("");
			rbMft.startAnimation(shake);
			rbMft.setError("");
			rbBusiness.startAnimation(shake);
			rbBusiness.setError("");
		}
		if (!rbYes.isChecked() && !rbNo.isChecked()) {
			correct = false;
			rbYes.startAnimation(shake);
			rbYes.setError("");
			rbNo.startAnimation(shake);
			rbNo.setError("");
		}
		if (!rbBasement.isChecked() && !rbHouseRoom.isChecked() && !rbOutdoor.isChecked()) {
			correct = false;
			rbBasement.startAnimation(shake);
			rbBasement.setError("");
			rbHouseRoom.startAnimation(shake);
			rbHouseRoom.setError("");
			rbOutdoor.startAnimation(shake);
			rbOutdoor.setError("");
		}
		if (!rbConstruction.isChecked() && !rbConstructionAndTrench.isChecked() && !rbCableInTube.isChecked()) {
			correct = false;
			rbConstruction.startAnimation(shake);
			rbConstruction.setError("");
			rbConstructionAndTrench.startAnimation(shake);
			rbConstructionAndTrench.setError("");
			rbCableInTube.startAnimation(shake);
			rbCableInTube.setError("");
		}
		// Scrolls to the top so the shaking satellite button is in view.
		if (!currentProtocol.hasSatelliteImage()) {
			scrollView.scrollTo(0, 0);
			correct = false;
			satelliteBtn.startAnimation(shake);
			errorMessage = getString(R.string.SATELLITE_SELECT_LOCATION);
		}
		// Example: five stored photos fail with the message formatted with 4, while four photos
		// pass.
		if (correct) {
			List<String> photos = currentProtocol.getPhotosPathArray();
			if (photos != null && !photos.isEmpty()) {
				if (photos.size() > 4) {
					correct = false;
					errorMessage = getString(R.string.fragment_noldor_photos_error, 4);
				}
			}
		}
		if (!correct) {
			// Cancelling the previous toast keeps repeated taps from queueing several error
			// toasts.
			if (errorToast != null) {
				errorToast.cancel();
			}
			errorToast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
			errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			errorToast.show();
		}
		return correct;
	}

	/**
	 * Maps stored values back onto the controls. Radio groups use the last branch as a catch-all:
	 * any building other than "EFH" or "MFH" checks rbBusiness, any buildingUpdate other than
	 * "KELLER" or "OUTDOOR" checks rbHouseRoom, and any cableRouting other than
	 * "OPEN_CONSTRUCTION" or "EMPTY_CONDUIT" checks rbConstructionAndTrench. Checkboxes are only
	 * ever set to true here. Listeners are attached last, so filling does not save.
	 */
	private void fillFieldsWithProtocolData() {
		if (currentProtocol.getGender() != null) {
			if (currentProtocol.getGender().equals("MALE")) {
				rbMale.setChecked(true);
			} else {
				rbFemale.setChecked(true);
			}
		}
		if (currentProtocol.getFirstName() != null) {
			etFirstName.setText(currentProtocol.getFirstName());
		}
		if (currentProtocol.getSecondName() != null) {
			etSecondName.setText(currentProtocol.getSecondName());
		}
		if (currentProtocol.getStreet() != null) {
			etStreet.setText(currentProtocol.getStreet());
		}
		if (currentProtocol.getHouseNumber() != null) {
			etHouseNumber.setText(currentProtocol.getHouseNumber());
		}
		if (currentProtocol.getPostalCode() != null) {
			etPostalCode.setText(currentProtocol.getPostalCode());
		}
		if (currentProtocol.getCity() != null) {
			etCity.setText(currentProtocol.getCity());
		}
		if (currentProtocol.getArea() != null) {
			etArea.setText(currentProtocol.getArea());
		}
		if (currentProtocol.getPhoneNumber() != null) {
			etPhoneNumber.setText(currentProtocol.getPhoneNumber());
		}
		if (currentProtocol.getMobilePhoneNumber() != null) {
			etMobilePhoneNumber.setText(currentProtocol.getMobilePhoneNumber());
		}
		if (currentProtocol.getEmail() != null) {
			etEmail.setText(currentProtocol.getEmail());
		}
		if (currentProtocol.getBuilding() != null) {
			if (currentProtocol.getBuilding().equals("EFH")) {
				rbEft.setChecked(true);
			} else if (currentProtocol.getBuilding().equals("MFH")) {
				rbMft.setChecked(true);
			} else {
				rbBusiness.setChecked(true);
			}
		}
		if (currentProtocol.getBasement() != null) {
			if (currentProtocol.getBasement().equals("true")) {
				rbYes.setChecked(true);
			} else {
				rbNo.setChecked(true);
			}
		}
		if (currentProtocol.getBuildingUpdate() != null) {
			if (currentProtocol.getBuildingUpdate().equals("KELLER")) {
				rbBasement.setChecked(true);
			} else if (currentProtocol.getBuildingUpdate().equals("OUTDOOR")) {
				rbOutdoor.setChecked(true);
			} else {
				rbHouseRoom.setChecked(true);
			}
		}
		if (currentProtocol.getCableLength() != null) {
			etCableLength.setText(currentProtocol.getCableLength().toString());
		}
		if (currentProtocol.getCableRouting() != null) {
			if (currentProtocol.getCableRouting().equals("OPEN_CONSTRUCTION")) {
				rbConstruction.setChecked(true);
			} else if (currentProtocol.getCableRouting().equals("EMPTY_CONDUIT")) {
				rbCableInTube.setChecked(true);
			} else {
				rbConstructionAndTrench.setChecked(true);
			}
		}
		if (currentProtocol.getCableOtherInfo() != null) {
			etCableInfo.setText(currentProtocol.getCableOtherInfo());
		}
		if (currentProtocol.getDate() != null) {
			etDate.setText(currentProtocol.getDate());
		}
		if (currentProtocol.getSignatureCity() != null) {
			etSignatureCity.setText(currentProtocol.getSignatureCity());
		}
		if (currentProtocol.getVertragsID() != null) {
			etVertragsID.setText(currentProtocol.getVertragsID());
		}
		if (currentProtocol.isOpenConstructionTo30cm()) {
			chbConstruction.setChecked(true);
		}
		if (currentProtocol.isOpenConstructionAndTranchlessTo30cm()) {
			chbConstructionAndTrench.setChecked(true);
		}
		if (currentProtocol.hasSatelliteImage()) {
			satelliteBtn.setVisibility(View.GONE);
			satelliteImage.setVisibility(View.VISIBLE);
			File imgFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocolId + ".png");
			satelliteImage.setImageURI(Uri.fromFile(imgFile));
		}
		if (currentProtocol.isOwnerSignature()) {
			showOwnerSignature();
		}
		if (currentProtocol.isWorkerSignature()) {
			showWorkerSignature();
		}
		List<String> photos = currentProtocol.getPhotosPathArray();
		if (photos != null && !photos.isEmpty()) {
			// More than three photos hides the add button. INVISIBLE keeps its space in the
			// layout. checkPhotosNumber shows it again once three or fewer remain, while
			// validateFields accepts up to four.
			if (photos.size() > 3) {
				photosBtn.setVisibility(View.INVISIBLE);
			}
			for (final String path : photos) {
				// Each photo gets a RelativeLayout with a 500-pixel-high image and a transparent
				// trash button pinned top-right. The button removes the path through removePhoto,
				// removes this row from the list, and updates the add button.
				final RelativeLayout rl = new RelativeLayout(IM.context());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500);
				layoutParams.setMargins(0, 20, 0, 20);
				ImageView image = new ImageView(IM.context());
				image.setLayoutParams(layoutParams);
				File imgFile = new File(path);
				image.setImageURI(Uri.fromFile(imgFile));
				rl.addView(image);

				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(0, 60, 0, 20);
				p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				AppCompatImageButton deleteImage = new AppCompatImageButton(IM.context());
				deleteImage.setImageResource(R.drawable.button_trash_icon);
				deleteImage.setBackgroundColor(Color.TRANSPARENT);
				deleteImage.setLayoutParams(p);
				deleteImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentProtocol.removePhoto(path);
						photosLayout.removeView(rl);
						checkPhotosNumber();
					}
				});
				rl.addView(deleteImage);
				photosLayout.addView(rl);
			}
		}
		setOnClickListeners();
	}

	/**
	 * Shows the add button only when one to three photos remain. With an empty list it does
	 * nothing. Example: deleting one of four photos leaves three, and the button returns.
	 */
	public void checkPhotosNumber(){
		List<String> photos = currentProtocol.getPhotosPathArray();
		if (photos != null && !photos.isEmpty()) {
			if (photos.size() <= 3) {
				photosBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Swaps the owner signature button for the image read from owner_<id>.png. Clearing the
	 * drawable first matters because ImageView.setImageURI skips loading when it is given the URI
	 * it already shows, so a re-drawn signature under the same file name would not refresh.
	 */
	public void showOwnerSignature() {
		signatureOwnerBtn.setVisibility(View.GONE);
		signatureOwnerImage.setVisibility(View.VISIBLE);
		File imgFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "owner_" + currentProtocolId + ".png");
		signatureOwnerImage.setImageDrawable(null);
		signatureOwnerImage.setImageURI(Uri.fromFile(imgFile));
	}

	/**
	 * Same as showOwnerSignature, using worker_<id>.png.
	 */
	public void showWorkerSignature() {
		signatureWorkerBtn.setVisibility(View.GONE);
		signatureWorkerImage.setVisibility(View.VISIBLE);
		File imgFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "worker_" + currentProtocolId + ".png");
		signatureWorkerImage.setImageDrawable(null);
		signatureWorkerImage.setImageURI(Uri.fromFile(imgFile));
	}

	/**
	 * Returns true when either the GPS or the network provider is enabled. An exception from
	 * either query counts as disabled. When both are off, it shows a dialog whose settings button
	 * opens the system location settings, and returns false at once without waiting for the user.
	 */
	private boolean checkIfLocationIsEnabled() {
		LocationManager locationManager = (LocationManager) IM.context().getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if (!gps_enabled && !network_enabled) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
			dialog.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
			dialog.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
			dialog.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					IM.context().startActivity(myIntent);
				}
			});
			dialog.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {

				}
			});
			dialog.show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Handles only SELECT_PHOTO with RESULT_OK. Every other outcome hides the loading animation
	 * that onPhotosRestoreActionEvent started before launching the picker.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// Runs on the thread pool so that reading the picked images into memory stays off
				// the main thread. Each image is then saved on its own new thread.
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] params) {
						ClipData mClipData = data.getClipData();
						// ClipData is null when a single item comes back through getData, so the
						// count is 1. Otherwise every ClipData item is counted, and the counts are
						// set before any save thread starts.
						if (mClipData == null) {
							allPhotosCount = 1;
							synchedPhotosCount = 0;
							Uri imageUri = data.getData();
							try {
								new Thread(new PhotoSaveRunnable(getByte(imageUri), true, getPath(imageUri))).start();
							} catch (IOException e) {
							}
						} else {
							allPhotosCount = mClipData.getItemCount();
							synchedPhotosCount = 0;
							for (int i = 0; i < mClipData.getItemCount(); i++) {
								ClipData.Item item = mClipData.getItemAt(i);
								Uri imageUri = item.getUri();
								try {
									new Thread(new PhotoSaveRunnable(getByte(imageUri), true, getPath(imageUri))).start();
								} catch (IOException e) {
								}
							}
						}
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if (getActions() != null) {
					getActions().hideAnimation();
				}
			}
		} else {
			if (getActions() != null) {
				getActions().hideAnimation();
			}
		}
	}

	/**
	 * A record with content asks for confirmation. The button labelled cancel closes the dialog,
	 * and the one labelled ok deletes the record and opens the protocol list. A record that
	 * isNotEmpty rejects is deleted without asking. In both cases the stored row is removed,
	 * whether it was new or opened by id.
	 */
	public void actionBack() {
		if (currentProtocol.isNotEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
			builder.setTitle(IM.context().getResources().getString(R.string.fragment_pdf_back_title));
			builder.setPositiveButton(IM.context().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					currentProtocol.delete();
					getActions().navigateTo(ProtocolsFragment.newInstance(), false);
				}
			});
			builder.show();
		} else {
			currentProtocol.delete();
			getActions().navigateTo(ProtocolsFragment.newInstance(), false);
		}
	}

	/**
	 * The system back key arrives as this event while the fragment is registered, and takes the
	 * same path as the on-screen back button.
	 */
	@Subscribe
	public void onBackPressedEvent(OnBackPressedEvent e) {
		actionBack();
	}

	/**
	 * Chooses the path lookup by SDK level: below 11, 11 to 18, or 19 and above.
	 */
	private String getPath(Uri uri) {
		String path;
		if (Build.VERSION.SDK_INT < 11)
			path = getRealPathFromURI_BelowAPI11(uri);
		else if (Build.VERSION.SDK_INT < 19)
			path = getRealPathFromURI_API11to18(uri);
		else
			path = getRealPathFromURI_API19(uri);
		return path;
	}

	/**
	 * Takes the part of the document id after the first colon, e.g. "image:1234" gives "1234". It
	 * then queries MediaStore images by _ID for the DATA column, and returns "" when no row
	 * matches. Any exception, such as a URI that is not a document or an id without a colon, falls
	 * back to querying the URI itself through managedQuery.
	 */
	public String getRealPathFromURI_API19(Uri uri) {
		String filePath = "";
		try {
			String wholeID = DocumentsContract.getDocumentId(uri);
			String id = wholeID.split(":")[1];
			String[] column = {MediaStore.Images.Media.DATA};
			String sel = MediaStore.Images.Media._ID + "=?";
			Cursor cursor = IM.context().getContentResolver().
					query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							column, sel, new String[]{id}, null);
			int columnIndex = cursor.getColumnIndex(column[0]);
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();

		} catch (Exception e) {
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		return filePath;
	}

	/**
	 * Queries the content URI directly for the DATA column, and returns null when the cursor is
	 * null.
	 */
	public String getRealPathFromURI_API11to18(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		String result = null;

		Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index =
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		}
		return result;
	}

	/**
	 * Queries the content URI through the content resolver and returns the DATA column of the
	 * first row.
	 */
	public String getRealPathFromURI_BelowAPI11(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = IM.context().getContentResolver().
				query(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return (cursor.getString(column_index));
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks and returns the bytes. Open and read
	 * failures are printed and rethrown to the caller, and the stream is closed in finally even on
	 * failure.
	 */
	public byte[] getByte(Uri uri) throws IOException {
		InputStream iStream = null;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		try {
			iStream = IM.context().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		try {
			while ((len = iStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (iStream != null) {
				iStream.close();
			}
		}

		return byteBuffer.toByteArray();
	}

	/**
	 * Runs on the main thread, so the counter is only touched there. When the count reaches
	 * allPhotosCount, the map opens with the extra true flag and is added to the back stack.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPhotoSavedEvent(final PhotoSavedEvent ev) {
		synchedPhotosCount++;
		if (synchedPhotosCount == allPhotosCount) {
			getActions().navigateTo(FragmentMapboxMap.newInstance(currentProtocolId, protocolType, true), true);
		}
	}

	/**
	 * Shows the loading animation until the dialog's onShow hides it. The picker starts on today,
	 * and setMaxDate forbids future dates. The picked date goes only into etDate, which is not
	 * watched, so it is stored at the next save.
	 */
	public void showDatePickerDialog() {
		if (getActions() != null) {
			getActions().showAnimation();
		}
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(IM.context(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				etDate.setText(CurrentUserUtils.getDateFormatted(dayOfMonth, monthOfYear, year));
			}
		}, year, month, day);
		datePickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
		datePickerDialog.setTitle("Select Date");
		datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (getActions() != null) {
					getActions().hideAnimation();
				}
			}
		});
		datePickerDialog.show();
	}

	/**
	 * With restored true and a path, opens the photo wizard, passing the protocol context whenever
	 * a record id exists. A null path shows a generic error. With restored false, it needs a
	 * connection and storage permissions, saves the form, shows the animation, and opens the
	 * system picker for JPEG or PNG with multiple selection allowed. The result returns to
	 * onActivityResult under SELECT_PHOTO.
	 */
	@Subscribe
	public void onPhotosRestoreActionEvent(OnPhotosRestoreActionEvent e) {
		if (e.restored) {
			if(e.path != null) {
				if (currentProtocolId > -1) {
					getActions().navigateTo(PhotoWizardFragment.newInstance(e.path, currentProtocolId, protocolType), false);
				} else {
					getActions().navigateTo(PhotoWizardFragment.newInstance(e.path), false);
				}
			}else {
				Toast toast = Toast.makeText(IM.context(), R.string.default_error_msg,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		} else {
			if (Rest.isDeviceOnline(false)) {
				if (Permissions.hasPermissions(Permissions.getProperPermissions(), getActivity())) {
					saveProtocolState();
					if (getActions() != null) {
						getActions().showAnimation();
					}
					String[] mimetypes = {"image/jpeg", "image/png"};
					Intent getResultFromSystemGallery = new Intent(Intent.ACTION_GET_CONTENT)
							.setType("image/*")
							.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
							.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					startActivityForResult(getResultFromSystemGallery, SELECT_PHOTO);
				} else {
					Permissions.requestIfShould(Permissions.getProperPermissions(), Cfg.STORAGE_PERMISION_REQUEST_CODE, getActivity());
				}
			} else {
				Tools.showToast(getContext(), IM.context().getResources().getString(R.string.fragment_layers_no_internet));
			}
		}
	}
}
