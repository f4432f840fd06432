/*
 * Shows and edits the stored health profile held in ConfigManager.userInfo, and offers body
 * calculators computed from the values on screen. onCreate binds the views, wires the listeners,
 * fills the gender spinner and copies the profile into the fields. It then starts a doctor-count
 * request whose answer, in setOnlineDoctorCount, sets the footer text and may reload the profile.
 * Back and the footer go through the save dialog: saving validates every field and sends name,
 * email and password through UserProfileUpdateTask. Only when UserProfileUpdateTaskCallback gets
 * true are the fields copied into ConfigManager.userInfo, written to the database and the activity
 * finished. Gender differs: it is written to the database as soon as its selection changes.
 */
package com.zalrerel.hcm.askadoctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.ConfigManager;
import com.zalrerel.hcm.askadoctor.common.RetrieveDoctorCountTask;
import com.zalrerel.hcm.askadoctor.common.UserProfileUpdateTask;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;
import com.zalrerel.hcm.askadoctor.standard.util.CMValidate;
import com.zalrerel.hcm.askadoctor.standard.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 * The activity demonstrates the user profile.
 * It loads user profile from db and each value can be edited and
 * saved for future use.
 * So, the first section demonstrates user profile and other section shows options.
 * Finally showing the counts of online doctors
 *
 */
public class MyHealthProfileActivity extends Activity {
	
	/**
	 * Dialog ids switched on in onCreateDialog. Ids shown through showDialog are cached by the
	 * Activity per id, which is why their OK handlers call removeDialog so the next showDialog
	 * builds the dialog anew.
	 */
	private final int DATE_DIALOG_ID = 0;
	private final int CHECK_SAVE_ID = 1;
	private final int CHECK_SAVE_ENABLE = 2;
	private final int ENTER_ALL_BODY_INFO = 3;
	private final int USER_PROFILE_UPLOAD_FAIL = 4;
	/**
	 * Exit modes. CURRENT_FINISH_MODE is set just before the save dialog opens and is read only by
	 * its carry-on-editing button, which acts only for FINISH_MODE_INBOX.
	 */
	private static final int FINISH_MODE_ASKDOCTOR_NOW = 0;
	private static final int FINISH_MODE_BACK = 1;
	private static final int FINISH_MODE_ASKDOCTOR_TOP = 2;
	private static final int FINISH_MODE_INBOX = 3;
	private int CURRENT_FINISH_MODE = FINISH_MODE_ASKDOCTOR_NOW;
	
	private LinearLayout header_button_layout;
	private ImageView mail_image;
	private EditText name_editText, EditText_birthday;
	private Spinner Spinner_gender;
	private EditText EditText_height_feet, EditText_height_inches, EditText_weight, EditText_email, EditText_pwd;
	private Button TextView_my_bmi, TextView_calorie, TextView_heart, TextView_alcohol;
	private LinearLayout ask_doctor_layout, list_footer_layout;
	private TextView doctor_online_text, about_app_text;
	private ArrayAdapter<String> spinnerArrayAdapter;
	private DatePicker birthday_datepicker;
    /**
     * Date state shared by onCreateDialog, setDateToDatePicker and the picker listener; both
     * branches of each method overwrite all three before use, so the 1/1/1900 defaults never reach
     * a picker.
     */
    private int mDay=1, mMonth=1, mYear=1900;
	private Calendar mCalendar;
	/**
	 * Backing list of the gender adapter; an item's index is the code stored in
	 * ConfigManager.userInfo.gender, 0 for male and 1 for female.
	 */
	private ArrayList<String> spinnerValueArray = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: views must be bound before listeners and the adapter use them, and the
		// spinner needs its items before loadUserProfileInfo selects one. The doctor-count request
		// goes last because its answer may reload the profile over these fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_profile);
		initUI();
		registerClickEvent();
		initGenderSpinner();
		loadUserProfileInfo(false);
		callRetrieveDoctorCount();
	}
	
	/**
	 * Mapping UI and objects
	 */
	public void initUI() {
		//section #1
		header_button_layout = (LinearLayout)findViewById(R.id.header_button_layout);
		mail_image = (ImageView)findViewById(R.id.mail_image);
		name_editText = (EditText)findViewById(R.id.name_editText);
		EditText_birthday = (EditText)findViewById(R.id.EditText_birthday);
		Spinner_gender = (Spinner)findViewById(R.id.Spinner_gender);
		birthday_datepicker = (DatePicker)findViewById(R.id.birthday_datepicker);
		EditText_height_feet = (EditText)findViewById(R.id.EditText_height_feet);
		EditText_height_inches = (EditText)findViewById(R.id.EditText_height_inches);
		EditText_weight = (EditText)findViewById(R.id.EditText_weight);
		EditText_email = (EditText)findViewById(R.id.EditText_email);
		EditText_pwd = (EditText)findViewById(R.id.EditText_pwd);

		//section #2
		TextView_my_bmi = (Button)findViewById(R.id.TextView_my_bmi);
		TextView_calorie = (Button)findViewById(R.id.TextView_calorie);
		TextView_heart = (Button)findViewById(R.id.TextView_heart);
		TextView_alcohol = (Button)findViewById(R.id.TextView_alcohol);

		//section #3
		ask_doctor_layout = (LinearLayout)findViewById(R.id.ask_doctor_layout);
		list_footer_layout = (LinearLayout)findViewById(R.id.list_footer_layout);
		doctor_online_text = (TextView)findViewById(R.id.doctor_online_text);

		about_app_text = (TextView)findViewById(R.id.about_app_text);

	}

	/**
	 * All click functions
	 */
	public void registerClickEvent() {
		//section#1 user profile
		header_button_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the inbox path, so that carry-on-editing opens QuestionOverviewActivity
				// instead of keeping this screen.
				CURRENT_FINISH_MODE=FINISH_MODE_INBOX;
				onCreateDialog(CHECK_SAVE_ID).show();
			}
		});
		mail_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
			
		//section #3
		ask_doctor_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns result code 1006 to the caller and closes at once without the save
				// prompt, so edits other than gender are not kept.
				setResult(1006, new Intent());
				finish();
			}
		});
		list_footer_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back path: here carry-on-editing only closes the dialog and editing goes on.
				CURRENT_FINISH_MODE=FINISH_MODE_BACK;
				onCreateDialog(CHECK_SAVE_ID).show();
			}
		});
		
		//additional help menu
		EditText_birthday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Built directly rather than through showDialog, so each tap makes a new picker
				// seeded from the current birthday text.
				onCreateDialog(DATE_DIALOG_ID).show();
			}
		});
		TextView_my_bmi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calcBMI();
			}
		});
		TextView_calorie.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calcCalorie();
			}
		});
		TextView_heart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calcHeartRate();
			}
		});
		TextView_alcohol.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calcAlchol();
			}
		});
		about_app_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				Bundle b = new Bundle();
				// HelpActivity gets a bundle under "bundle_key_show_help" whose "PreviousScreen"
				// value is 0.
				b.putInt("PreviousScreen", 0);
				i.putExtra("bundle_key_show_help", b);
				startActivity(i);
			}
		});
	}
	
	private void calcBMI() {
		if (checkProfileInfo() == false) {
			showDialog(ENTER_ALL_BODY_INFO);
		} else {
		    //calc BMI
			int height_in_inches = Utils.stringToInt(EditText_height_feet.getText().toString())*12 + Utils.stringToInt(EditText_height_inches.getText().toString());
			float weight_in_pounds = Utils.stringToInt(EditText_weight.getText().toString());
			
			double bmi_result = weight_in_pounds / 2.2 / ((height_in_inches/39.36 ) * (height_in_inches/39.36));
			
			// Truncates rather than rounds to one decimal: 22.13 becomes 22.1 and 24.99 becomes
			// 24.9.
			bmi_result = (int)(bmi_result * 10) / 10.0;
			
			String strBMI = getString(R.string.bmi_msg_template, bmi_result, calcBMI_meaning(bmi_result) );
			showCalcResultDialog(strBMI);
		}
	}
	
	private String calcBMI_meaning(double bmi_result) {
		// Bands: up to and including 18.5 is underweight, above 18.5 and under 25 normal, 25 up to
		// under 30 overweight, and everything left, 30 and above, obese. E.g. 18.5 is underweight
		// and 25.0 overweight.
		return ((bmi_result <= 18.5)? ("underweight") : (bmi_result > 18.5 && bmi_result < 25)?("normal weight") : 
			(bmi_result >= 25 && bmi_result < 30)?("overweight") : ("obese"));
	}
	
	private void calcCalorie() {
		if (checkProfileInfo() == false) {
			showDialog(ENTER_ALL_BODY_INFO);
		} else {
			//calc Calorie
			int height_in_inches = Utils.stringToInt(EditText_height_feet.getText().toString())*12 + Utils.stringToInt(EditText_height_inches.getText().toString());
			float weight_in_pounds = Utils.stringToInt(EditText_weight.getText().toString());
            // Expects the birthday as month/day/year with the year in the third "/"-separated
            // token. Age is the current year minus that year, ignoring month and day, so a person
            // is counted a year older before this year's birthday.
            String[] ageArr = EditText_birthday.getText().toString().split("/");
            Calendar now = Calendar.getInstance();  
            double person_age_in_years = (now.get(Calendar.YEAR) - Utils.stringToInt(ageArr[2]));
            
            double age_factor=0,weight_factor=0, height_factor=0;
            // Position 0 is male and 1 is female, following the order set in initGenderSpinner.
            if (Spinner_gender.getSelectedItemPosition() == 0) {
            	age_factor = 6.8 * person_age_in_years;
            	weight_factor = 66 + 13.7 * (weight_in_pounds/2.2);
            	height_factor = 12.7 * height_in_inches;
            } else {
            	// Any selected position other than 0 takes these factors.
            	age_factor = 4.7 * person_age_in_years;
            	weight_factor = 655 + 9.6 * (weight_in_pounds/2.2);
            	height_factor = 4.318 * height_in_inches;
            }            
            
            // Resting need. E.g. male, 70 in, 154 lb (70 kg), age 30: 66 + 13.7*70 = 1025, plus
            // 12.7*70 = 889, minus 6.8*30 = 204, gives 1710.
            double base_req = weight_factor + height_factor - age_factor;
            int rest_req = (int)Math.round(base_req);
            // The activity levels multiply the resting need and round half up: for 1710 they give
            // 2223, 2565, 2993 (from 2992.5) and 3420.
            int sed_req = (int)Math.round(base_req * 1.3);
            int slight_active = (int)Math.round(base_req * 1.5);
            int mod_active = (int)Math.round(base_req * 1.75);
            int very_active = (int)Math.round(base_req * 2);
            
            String strGender = getString(R.string.male);
            if (Spinner_gender.getSelectedItemPosition() == 1) strGender =  getString(R.string.female) ;
            // calorie_msg receives age, gender label, height in inches and weight in pounds,
            // followed by the five needs in the order rest, sedentary, slight, moderate, very
            // active.
            String CalorieMsg = getString(R.string.calorie_msg, person_age_in_years, strGender, height_in_inches, weight_in_pounds, rest_req, sed_req,
            		slight_active, mod_active, very_active );
            
			showCalorieDialog(CalorieMsg);
		}
	}
	
	private void calcHeartRate() {
	}
	
	private void calcAlchol() {
	}
	
	public void showCalcResultDialog(String msg) {
		AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
		updateDialog.setMessage(msg);
		updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		updateDialog.show();
	}
	
	public void showCalorieDialog(String msg) {
		// Inflates calorie_dialog and sets it as the dialog's view, putting the text into its
		// calorie_text view rather than using a plain message.
		View calorieView = LayoutInflater.from(this).inflate(R.layout.calorie_dialog, null);
		TextView calorieText = (TextView) calorieView.findViewById(R.id.calorie_text); 
		calorieText.setText(msg);
		
		AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
		updateDialog.setView(calorieView);
		updateDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		updateDialog.show();
	}
	
	/**
	 * Creates the dialogs of this screen, including the date picker for the birthday
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	// A non-empty birthday is parsed as month/day/year; an empty one seeds the picker with
        	// today's date.
        	if (EditText_birthday.getText().toString()!=null && EditText_birthday.getText().toString().length()>0) {
        		String[] tokenArray1 = EditText_birthday.getText().toString().split("/");
        		// the stored month is 1-based, the picker expects 0-based
        		mMonth = Utils.stringToInt (tokenArray1[0]) - 1;
        		mDay = Utils.stringToInt (tokenArray1[1]);
        		mYear = Utils.stringToInt (tokenArray1[2]);
        	} else {
        		mCalendar = Calendar.getInstance();
        		mMonth = mCalendar.get(Calendar.MONTH);
        		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        		mYear = mCalendar.get(Calendar.YEAR);
        	}
            // mDateSetListener writes the chosen date back into the birthday field.
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        case CHECK_SAVE_ID:
        	return new AlertDialog.Builder(this)
        	.setTitle(R.string.save_profile_msg_title)
            .setMessage(R.string.user_profile_save_msg)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Any empty or invalid field swaps this dialog for CHECK_SAVE_ENABLE;
                	// checkProfileInfo has already focused the failing field.
                	if ( !checkProfileInfo() ) {
                		removeDialog(CHECK_SAVE_ID);
                		onCreateDialog(CHECK_SAVE_ENABLE).show();
                	} else {
                		// Only name, email and password go to the task, in that order; in this
                		// class the other fields reach ConfigManager.userInfo only when
                		// UserProfileUpdateTaskCallback receives true.
                		ArrayList<Object> paramArray = new ArrayList<Object>();
                		paramArray.add(name_editText.getText().toString());
                		paramArray.add(EditText_email.getText().toString());
                		paramArray.add(EditText_pwd.getText().toString());
                		new UserProfileUpdateTask(MyHealthProfileActivity.this).execute(paramArray);
                	}
                }
            })
            .setNeutralButton(R.string.carry_on_editing, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Only the inbox path leaves: it starts QuestionOverviewActivity with request
                	// code 1005 and finishes this screen. Other modes just close the dialog.
                	if(CURRENT_FINISH_MODE == FINISH_MODE_INBOX){
                		startActivityForResult(new Intent(MyHealthProfileActivity.this, QuestionOverviewActivity.class), 1005);
                		finish();
	                }
                }
            })
            .setNegativeButton(R.string.do_not_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Leaves without saving; a gender change was already written by the spinner
                	// listener.
                	finish();
                }
            })
            .create();
        case CHECK_SAVE_ENABLE:
        	return new AlertDialog.Builder(this)
        	.setTitle(R.string.reenter_value)
            .setMessage(R.string.profile_wrong_msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	removeDialog(CHECK_SAVE_ENABLE);
                }
            })
            .create();
        case ENTER_ALL_BODY_INFO:
        	return new AlertDialog.Builder(this)
        	.setTitle(R.string.warning_title)
            .setMessage(R.string.profile_complete_msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	removeDialog(ENTER_ALL_BODY_INFO);
                }
            })
            .create();
            
        case USER_PROFILE_UPLOAD_FAIL:
        	return new AlertDialog.Builder(this)
        	.setTitle(R.string.error_msg_title)
            .setMessage(R.string.profile_upload_fail_msg)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Closes the screen after a failed upload; the callback copied none of the
                	// typed values.
                	removeDialog(USER_PROFILE_UPLOAD_FAIL);
                	finish();
                }
            })
            .create();
        }
        return null;
    }    

	public void callRetrieveDoctorCount() {
		// First element is this activity, second the value 8, as handed to
		// RetrieveDoctorCountTask.
		ArrayList<Object> pParam = new ArrayList<Object>();
		pParam.add(this);
		// setOnlineDoctorCount reads index 1 of the result as an Integer count and index 2, when
		// present, as a Boolean.
		pParam.add(8);
		new RetrieveDoctorCountTask().execute(pParam);
    }
	
	public void setOnlineDoctorCount(ArrayList<Object> result) {
		int dCount = (Integer) result.get(1);
    	// When isUpdate is true, the profile is reloaded, and any edits still on screen are
    	// overwritten.
    	// Index 2 is there only when the profile download ran and answered: offline it is absent.
    	boolean isUpdate = result.size() > 2 && (Boolean) result.get(2);
    	
    	// The footer follows ConfigManager's network state, not the result: online shows the count
    	// through doctor_online_format with the online background, offline shows offline_string
    	// and leaves dCount unused.
    	if (ConfigManager.getInstance().getNetworkState()) {
	    	String tmpDCount = String.format(getString(R.string.doctor_online_format), dCount);	    	
	    	doctor_online_text.setText(tmpDCount);
	    	doctor_online_text.setBackgroundResource(R.drawable.footer_online_background);
    	} else {
    		doctor_online_text.setText(getString(R.string.offline_string));
	    	doctor_online_text.setBackgroundResource(R.drawable.footer_offline_background);
    	}
    	
    	//update user info
    	if (isUpdate) loadUserProfileInfo(true);
    }
    
	/**
	 * Initialize the category list for user's gender
	 */
    public void initGenderSpinner() {
		// Clears a previous pair so the list ends as male then female at positions 0 and 1.
		if (spinnerValueArray.size() > 1) spinnerValueArray.clear();
		spinnerValueArray.add(getString(R.string.male));
		spinnerValueArray.add(getString(R.string.female));
		spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerValueArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner_gender.setAdapter(spinnerArrayAdapter);
		Spinner_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Writes only on a real change: setSelection in loadUserProfileInfo picks the
				// stored value, so it causes no write. A change goes to the database at once,
				// outside the save dialog.
				if (position != ConfigManager.userInfo.gender) {
					ConfigManager.userInfo.gender = position;
					updateUserInfo();
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
    public void updateUserInfo() {
		DataBaseHelper dbConnection = null;
		// The connection returned by createConnection is used to write the whole
		// ConfigManager.userInfo record and is then closed.
		dbConnection = DatabaseManager.createConnection(dbConnection);
		DatabaseManager.updateUserProfileFromDB(dbConnection, ConfigManager.userInfo);
		DatabaseManager.disconnectDB(dbConnection);
    }
    
    /** load saved user info and show it on screen */
    public void loadUserProfileInfo(boolean isReload) {
    	// With isReload true ConfigManager re-reads the stored profile first; otherwise the
    	// in-memory userInfo is shown as it is.
    	if (isReload) ConfigManager.getInstance().readUserInfo();
    	
    	name_editText.setText(ConfigManager.userInfo.personName);
    	
    	EditText_birthday.setText(ConfigManager.userInfo.birthday);
    	// Any gender code other than 0 selects female.
    	if (ConfigManager.userInfo.gender == 0) Spinner_gender.setSelection(0);
    	else Spinner_gender.setSelection(1);
    	
    	if (ConfigManager.userInfo.height == 0) {
	        	EditText_height_feet.setText("");
	        	EditText_height_inches.setText("");
    	} else {
	        	// Height is stored as total inches, e.g. 70 shows as 5 feet and "10.0" inches, and 72
	        	// as 6 feet and "0.0" inches (a blank field would fail checkProfileInfo). Zero feet
	        	// are left blank.
	        	int feet = ConfigManager.userInfo.height/12;
	        	float inches = ConfigManager.userInfo.height % 12;
	        	
	    	 	if (feet == 0) EditText_height_feet.setText("");
	    	 	else EditText_height_feet.setText(Integer.toString(feet));
	    	 	
	        	EditText_height_inches.setText(String.format("%.1f", inches));
    	}
	         
	     // A weight of 0 is shown blank, as a height of 0 blanks both height fields.
	     if (ConfigManager.userInfo.weight == 0) EditText_weight.setText("");
	     else EditText_weight.setText(Integer.toString(ConfigManager.userInfo.weight));

	     EditText_email.setText(ConfigManager.userInfo.userEmail);
	     EditText_pwd.setText(ConfigManager.userInfo.userPass);
    }
    
    
    /** set the given birthday, or today when none is given, on the birthday date picker */
    public void setDateToDatePicker(String birthday) {
    	// Expects the same month/day/year form as the birthday field.
    	if (birthday != null && birthday.length()>0) {
    		String[] tokenArray = birthday.split("/");
    		mMonth = Utils.stringToInt (tokenArray[0]);
    		mDay = Utils.stringToInt (tokenArray[1]);
    		mYear = Utils.stringToInt (tokenArray[2]);
    	} else {
    		mCalendar = Calendar.getInstance();
    		mMonth = mCalendar.get(Calendar.MONTH);
    		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
    		mYear = mCalendar.get(Calendar.YEAR);
    	}
    	// The change listener keeps the shared date fields in step with the picker, storing the
    	// month 1-based.
    	birthday_datepicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener(){
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mYear = year; mMonth = monthOfYear+1; mDay = dayOfMonth;
			}
    	});
    }
    
    @Override
	public void onBackPressed() {
		// super is not called, so Back never closes the screen directly; the save dialog's buttons
		// decide.
		CURRENT_FINISH_MODE = FINISH_MODE_BACK;
		showDialog(CHECK_SAVE_ID);
	} 
    
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    // The picker's month is 0-based, so 1 is added: 5 January 1990 becomes "1 /5
                    // /1990", with a space before each slash.
                    String date_selected = String.valueOf(monthOfYear+1) + " /"
                                    + String.valueOf(dayOfMonth) + " /"
                                    + String.valueOf(year);
                    EditText_birthday.setText(date_selected);
                }
            };
            
    public void UserProfileUpdateTaskCallback(boolean result) {
    	// false shows the upload-fail dialog, whose OK finishes without copying anything.
    	if (!result) { 
    		showDialog(USER_PROFILE_UPLOAD_FAIL);
    	} else {
    		ConfigManager.userInfo.personName    = name_editText.getText().toString();
            ConfigManager.userInfo.birthday = EditText_birthday.getText().toString();

            ConfigManager.userInfo.gender = Spinner_gender.getSelectedItemPosition();
            // Height is stored as total inches: "5" feet and "10" inches give 70.
            ConfigManager.userInfo.height = Utils.stringToInt(EditText_height_feet.getText().toString())*12 + Utils.stringToInt(EditText_height_inches.getText().toString());
            // A blank weight keeps the weight already in userInfo.
            if (EditText_weight.getText().toString() != null && EditText_weight.getText().toString().length() > 0)
                    ConfigManager.userInfo.weight = Utils.stringToInt (EditText_weight.getText().toString());
    		
            ConfigManager.userInfo.userEmail = EditText_email.getText().toString();
            ConfigManager.userInfo.userPass = EditText_pwd.getText().toString();
    		
    		// Persists the whole record, then leaves the screen.
    		updateUserInfo();
    		
    		finish();
    	}
    }
    
    public boolean checkProfileInfo() {
		// Fields are checked in screen order; the first failure stops the check with focus on that
		// field. The email must also pass CMValidate, and a failure there puts
		// opsignup_email_invalid_msg on the field.
		if ( !checkEnabledEditText(name_editText) ) return false;
		
		if ( !checkEnabledEditText(EditText_birthday) ) return false;
		
		if ( !checkEnabledEditText(EditText_height_feet) ) return false;
		
		if ( !checkEnabledEditText(EditText_height_inches) ) return false;
		
		if ( !checkEnabledEditText(EditText_weight) ) return false;
		
		if (!CMValidate.isEmailAddress(EditText_email, true)) {
			EditText_email.setError(getResources().getText(R.string.opsignup_email_invalid_msg));
			EditText_email.requestFocus();
			return false;
		}
		
		if ( !checkEnabledEditText(EditText_pwd) ) return false;

		return true;
    }
    
    public boolean checkEnabledEditText(EditText pEdit) {
		// Only emptiness is tested; setError(null) clears any earlier error mark before the field
		// takes focus.
		if (pEdit.getText().toString()==null || pEdit.getText().toString().length() < 1) {
			pEdit.setError(null); pEdit.requestFocus();
			return false;
		} else {
			return true;
		}
    }
    
}
