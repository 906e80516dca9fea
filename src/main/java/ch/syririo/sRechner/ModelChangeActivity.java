/*
 * Lists the calculator models kept in SharedPreferences and lets the user load, rename, delete or
 * save over them, or save the current model as a new one. The intent extras "save" and
 * "predefined" pick the mode in onCreate, and loadModelList fills the parallel lists model_ids and
 * model_names that back the ListView, so a row position is also the index into both lists. One
 * shared Model instance holds the active model, read from the backup id, and actions write it
 * under a model id and under the backup id. updateModelList then rewrites the index entries of the
 * list. Menu actions act on selected_line, which row taps set, and set_selected_line needs
 * onCreateOptionsMenu to have stored the menu first.
 */
package ch.syririo.sRechner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModelChangeActivity extends ActionBarActivity{

	/**
	 * model_ids and model_names are parallel: index i of both describes the same row, and in save
	 * mode index 0 is the placeholder row for a new model.
	 */
	ArrayList<String> model_ids = new ArrayList<String>();  // Liste (String) mit id's der vorhandenen Modelle 
	ArrayList<String> model_names = new ArrayList<String>(); // Liste (String) mit Namen der vorhandenen Modelle  
	SharedPreferences model_list;
	Model model;
	/**
	 * Counts stored models, not the placeholder row, and is lowered when fewer index entries are
	 * found than were recorded.
	 */
	int number_of_models;      // Anzahl gespeicherter Modelle
	/**
	 * Numeric suffix of the newest user model id; saveNewModel increments it before building an
	 * id, so with a stored value of 5 the next id ends in 6.
	 */
	long max_model_id_number;  // Groesste Nummer einer ID

	TextView empty_text;
	Intent intent;
	boolean predefined;
	boolean save;
	ListView m_list;
	Activity act;
	/**
	 * Row index the menu actions act on; a negative value disables and dims all menu items.
	 */
	int selected_line;
	Menu menu;
	/**
	 * Compared with the version stored in the predefined list; it stays 0 if the package lookup
	 * fails.
	 */
	int versionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_model_change);
		act = this;
		intent = getIntent();

		// The version must be known before loadModelList, which decides from it whether to rebuild
		// the predefined list.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;  
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Created before loadModelList because building the predefined models replaces this
		// reference with freshly parsed models.
		model = new Model(act);

		save = intent.getBooleanExtra("save", false);
		// predefined defaults to true when the extra is missing and takes precedence over save for
		// the title and the preferences file, though save still adds the placeholder row.
		predefined = intent.getBooleanExtra("predefined", true);

		if(predefined){
			this.setTitle(getString(R.string.action_load_predefined_model));
			loadModelList(true);
		}
		else{
			if (save) {
				this.setTitle(getString(R.string.action_save_model));
			} else{
				this.setTitle(getString(R.string.action_change_model));
			}
			loadModelList(false);	
		}

		// The adapter shows model_names itself, so the list must be filled beforehand and row
		// positions match list indices.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, android.R.id.text1, model_names);

		m_list = (ListView) findViewById(android.R.id.list);
		empty_text = (TextView) findViewById(android.R.id.empty);
		// Runs after loadModelList so that number_of_models is already known.
		full_or_empty_list();
		m_list.setAdapter(adapter);

		// Reading the backup after the list is built makes the shared model hold the active model
		// again, not the last parsed predefined model.
		model.readModel((String)getResources().getText(R.string.backup_model_id), this);  //lese aktives Modell aus einer gesicherten Version

		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				if(save){
					if(position == 0){ // erste Zeile: speichere neues Modell
						saveNewModel();
					}
					else{
						// Soll ueber ein Modell geschrieben werden?
						final String m_id = model_ids.get(position);
						final String name = model_names.get(position);

						AlertDialog.Builder alert = new AlertDialog.Builder(act);
						alert.setTitle(getString(R.string.dialog_save_as_model_titel));
						alert.setMessage(name + getString(R.string.dialog_save_as_model_text));
						alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								writeModelWithNewNameId(name, m_id);
								finish();
							}
						});

						alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

						alert.show();
					}
				}

				else{
					// Outside save mode a tap only marks the row; the menu then loads, renames or
					// deletes it.
					set_selected_line(position);
				}
			}
		});
	}

	/**
	 * Sets name, id and flags before both writes so that the copy under m_id and the backup copy
	 * match; the overwritten entry thereby becomes the active model.
	 */
	private void writeModelWithNewNameId(String name, String m_id) {
		model.setName(name);
		model.set_id(m_id);
		model.set_is_template(false);
		model.set_isChanged(false);   
		model.writeModel(m_id, act);
		model.writeModel((String)getResources().getText(R.string.backup_model_id), act);      //verwende den alten Namen als aktives Modell   
	}	

	//Listview erscheint, wenn Modell gespeichert werden kann oder es Modelle gibt
	//ansonsten nur die Info, dass keine Modelle gespeichert sind
	private void full_or_empty_list(){
		// In save mode the list is always shown, since the placeholder row exists even with no
		// stored models.
		if(!save && number_of_models <= 0){
			m_list.setVisibility(View.GONE);
			empty_text.setVisibility(View.VISIBLE);
		}
		else{
			m_list.setVisibility(View.VISIBLE);
			empty_text.setVisibility(View.GONE);
		}		
	}

	/**
	 * The parameter shadows the field of the same name; onCreate passes the field's value.
	 */
	private void loadModelList(boolean predefined){
		if (predefined) {
			model_list = getSharedPreferences((String)getResources().getText(R.string.predefined_model_list_id), MODE_PRIVATE);
			int list_version = model_list.getInt((String)getResources().getText(R.string.key_version_code), 0);
			// A stored version that differs from the running one, for example 0 when nothing was
			// stored yet, clears the whole list so that it gets rebuilt.
			if(list_version != versionCode){
				//Standardmodelle muessen neu erstellt werden
				SharedPreferences.Editor editor = model_list.edit(); 
				editor.clear();
				editor.commit();
			}
			// After a clear the count reads 0, so the predefined models are created from the raw
			// resource.
			if(model_list == null || model_list.getInt((String)getResources().getText(R.string.key_number_of_models), 0) == 0){
				//noch keine Standardmodelle erstellt
				Log.d("predef", "do");
				createPredefinedModels();
			}						
		} else{
			model_list = getSharedPreferences((String)getResources().getText(R.string.model_list_id), MODE_PRIVATE);
		}

		if (model_list == null){
			number_of_models = 0;
			max_model_id_number = 0;
		}
		else{
			// Read after createPredefinedModels, which has just stored these values through
			// updateModelList.
			number_of_models = model_list.getInt((String)getResources().getText(R.string.key_number_of_models), 0);
			max_model_id_number = model_list.getLong((String)getResources().getText(R.string.key_max_model_id_number), 0);
		}

		int model_counter = 0;		

		// The placeholder goes in first so stored models start at index 1 in save mode, which
		// saveNewModel relies on.
		if(save){
			model_ids.add(0, "--");
			model_names.add(0, getString(R.string.new_model));
			model_counter++;
		}

		//fuelle Liste mit alten Modellen
		for(int i=0; i<number_of_models; i++){
			String m_number = String.valueOf(i);
			// Index entries are keyed "0" to "n-1" and hold model ids; each name comes from the
			// model's own preferences file, or "noname" if it is missing there.
			String m_id = model_list.getString(m_number, "empty"); //eintrag ist id von dem entsprechenden Modell
			// Missing index entries are skipped, so later rows move up and stay contiguous.
			if (!m_id.equals("empty")){
				model_ids.add(model_counter, m_id);
				SharedPreferences model_settings = getSharedPreferences(m_id, MODE_PRIVATE);
				String name_plus = model_settings.getString((String)getResources().getText(R.string.key_name), "noname");
				model_names.add(model_counter, name_plus);
				model_counter++;
			}
		}
		// When fewer rows were filled than the recorded count, the count is lowered to the number
		// of rows.
		if(model_counter<number_of_models){
			//Fehler
			number_of_models = model_counter;
		}
	}

	/**
	 * For every model start tag in the raw XML a new template Model is parsed, given the
	 * predefined prefix plus its running index (the third model gets index 2), written and
	 * appended to model_ids. On an XML or IO error the trace is printed, and models written so far
	 * remain without an updated index.
	 */
	private void createPredefinedModels() {
		number_of_models = 0;
		try {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(getResources().openRawResource(R.raw.pmodels), null);

		String tag_name;
		int event_type = parser.getEventType();

		while (event_type != XmlPullParser.END_DOCUMENT) {

			// getName is null for non-tag events; it is only used for START_TAG.
			tag_name = parser.getName();

			switch (event_type) {
			case XmlPullParser.START_TAG:
				if (tag_name.equals("model")) {
					model = new Model(this);
					model.set_is_template(true);
					model.set_isChanged(false);
					// parseModel consumes events up to the matching end tag, so the next call to
					// next() continues after this model.
					parseModel(parser, event_type);
					String id = (String) getResources().getText(
							R.string.pd_model_id_prefix)
							+ number_of_models;
					model.set_id(id);
					model.writeModel(id, act);
					model_ids.add(id);
					number_of_models++;
				}

			}
			event_type = parser.next();

		}
		// With four parsed models the ids end in 0 to 3, so the maximum is 3.
		max_model_id_number = number_of_models - 1;
		updateModelList("");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads events until the end tag named model. Each known child tag sets one Model field from
	 * its text, and unknown tags are ignored. nextText leaves the parser on the child's end tag,
	 * so the loop's next() moves on to the following sibling.
	 */
	private void parseModel(XmlPullParser parser, int event_type)
			throws XmlPullParserException, IOException {

		String tag_name;
		int parser_event = parser.next();

		while (!(parser_event == XmlPullParser.END_TAG && parser.getName()
				.equals("model"))) {
			switch (parser_event) {
			case XmlPullParser.START_TAG:
				tag_name = parser.getName();
				// A break here leaves only the inner switch; the outer case then falls into
				// default, which just breaks.
				switch (tag_name) {

				case "name":
					model.setName(parser.nextText());
					break;
				case "is_template":
					model.set_is_template(Boolean.valueOf(parser.nextText()));
					break;
				case "number_of_scales":
					model.set_number_of_scales(Integer.parseInt(parser
							.nextText()));
					break;
				case "number_of_visible_scales":
					model.set_number_of_visible_scales(Integer.parseInt(parser
							.nextText()));
					break;
				case "span_0":
					model.set_span_0(Integer.parseInt(parser.nextText()));
					break;
				case "slide_value_0":
					model.set_slideValue_0(Double.parseDouble(parser.nextText()));
					break;
				case "center_0":
					model.set_center_0(Double.parseDouble(parser.nextText()));
					break;
				case "scale":
					// The number attribute must be read before parseScale advances the parser; it
					// gives the scale index that the child values are stored under.
					parseScale(parser, parser_event,
							parser.getAttributeValue(null, "number"));
					break;
				default:
					break;
				}
			default:
				break;
			}
			parser_event = parser.next();
		}
	}
	
	private void parseScale(XmlPullParser parser, int parser_event,
			String num) throws XmlPullParserException, IOException {

		// The attribute must be present and numeric; otherwise parseInt throws a
		// NumberFormatException, which the catch blocks in createPredefinedModels do not handle.
		int i = Integer.parseInt(num);

		String tag_name;
		parser_event = parser.next();

		while (!(parser_event == XmlPullParser.END_TAG && parser.getName()
				.equals("scale"))) {
			switch (parser_event) {
			case XmlPullParser.START_TAG:
				tag_name = parser.getName();
				switch (tag_name) {

				case "anchor_top":
					model.set_anchor(Model.ANCHOR_TOP, i, Double.parseDouble(parser.nextText()));
					break;
				case "anchor_bottom":
					model.set_anchor(Model.ANCHOR_BOTTOM, i, Double.parseDouble(parser.nextText()));
					break;
				case "editable_top":
					model.set_editable_top(i, Boolean.valueOf(parser.nextText()));
					break;
				case "editable_bottom":
					model.set_editable_bottom(i, Boolean.valueOf(parser.nextText()));
					break;
				case "editable_title":
					model.set_editable_title(i, Boolean.valueOf(parser.nextText()));
					break;
				// Each boundary or resolution value also sets its matching flag, so the presence
				// of the tag enables the limit; without the tag the flag keeps whatever Model
				// holds.
				case "b_value_top":
					model.set_b_value_top(i, Double.parseDouble(parser.nextText()));
					model.set_boundary_top(i, true);
					break;
				case "b_value_bottom":
					model.set_b_value_bottom(i,
							Double.parseDouble(parser.nextText()));
					model.set_boundary_bottom(i, true);
					break;
				case "max_resolution_value":
					model.set_max_resolution(i, Integer.parseInt(parser.nextText()));
					model.set_is_max_resolution(i, true);
					break;
				case "min_resolution_value":
					model.set_min_resolution(i, Integer.parseInt(parser.nextText()));
					model.set_is_min_resolution(i, true);
					break;
				case "scale_name":
					model.setScaleName(i, parser.nextText());
					break;
				default:
					break;
				}
			default:
				break;
			}
			parser_event = parser.next();
		}

	}

	// Wird ein Modell geloescht, wird auch die Liste aktualisiert
	private void updateModelList(String delete_id){
		// model_list must already be set by loadModelList.
		SharedPreferences.Editor editor = model_list.edit();  
		editor.putInt((String)getResources().getText(R.string.key_number_of_models), number_of_models); 
		editor.putLong((String)getResources().getText(R.string.key_max_model_id_number), max_model_id_number);
		editor.putInt((String)getResources().getText(R.string.key_version_code), versionCode);

		// Renumbers the entries from 0, leaving out delete_id: ids a, b, c with b deleted become
		// "0"=a and "1"=c. A leftover higher key is ignored because the stored count is lower.
		int k=0;
		for(int i=0; i<model_ids.size(); i++){
			if(!model_ids.get(i).equals(delete_id)){   	 
				editor.putString(String.valueOf(k), model_ids.get(i)); 
				k=k+1;	            
			}	        
		}
		editor.commit();
	}

	// Lade das markierte Modell. Dabei wird das aktive Modell gesichert. 
	private void loadModel(int selected_line){
		final String m_id = model_ids.get(selected_line);

		// If the active model has changes, OK saves it before switching, No switches without
		// saving, and Cancel keeps everything.
		if(model!=null && model.is_changed()){     // aktuelles model wurde veraendert     

			//Dialogfenster: Speichern oder Verwerfen oder Abbruch
			AlertDialog.Builder builder = new AlertDialog.Builder(act);  
			builder.setTitle(getResources().getText(R.string.dialog_active_model_changed_titel));
			builder.setMessage(model.getName()+getResources().getText(R.string.dialog_active_model_changed_text));		
			// Okay 
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					model.saveModel(act); 
					activateModel(m_id);
				}
			});
			//Nein
			builder.setNeutralButton(R.string.nein, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					activateModel(m_id);
				}
			});
			//Abbrechen 
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//cancel
				}
			});		            
			AlertDialog dialog = builder.create();  
			dialog.show(); 
		}

		else{
			activateModel(m_id);
		}
	}

	private void activateModel(String m_id){
		// Writing the chosen model under the backup id with a cleared changed flag makes it the
		// active model; finish then returns to the caller.
		model.readModel(m_id, act);	
		model.set_isChanged(false);
		model.writeModel((String)getResources().getText(R.string.backup_model_id), act);
		finish();
	}

	// Benenne ein Modell um
	private void renameModel(int pos){				
		final String m_id = model_ids.get(pos);
		final String oldName = model_names.get(pos);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.dialog_rename_model_titel));

		// The active model is identified by comparing ids; it cannot be renamed here, only a
		// notice is shown.
		if(!m_id.equals(model.get_id())){
			alert.setMessage(getString(R.string.dialog_rename_model_text)+oldName);

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			alert.setView(input);

			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newName = input.getText().toString();

					// Reading overwrites the shared model, so the backup is read back afterwards;
					// without that, the renamed model would stay in memory as the active one.
					model.readModel(m_id, act);  //altes Modell lesen
					model.setName(newName);
					model.writeModel(m_id, act);  //umbenanntes Modell schreiben

					model.readModel((String)getResources().getText(R.string.backup_model_id), act);  //gesichertes Modell wieder holen

					// Ids are unchanged, so this only rewrites the index; recreate rebuilds the
					// lists so that the new name shows.
					updateModelList("");
					// Liste neu aufbauen
					recreate();   
				}
			});
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
		}
		else{
			alert.setMessage(getString(R.string.dialog_rename_active_model_text));
			alert.setPositiveButton(getString(R.string.ok), null);
		}
		alert.show();
	}

	//Loesche ein ausgewaehltes Modell
	private void deleteModel(int pos){
		final String m_id = model_ids.get(pos);
		AlertDialog.Builder builder = new AlertDialog.Builder(act);  
		// The message uses selected_line, which equals pos because the menu passes selected_line.
		builder.setMessage(model_names.get(selected_line)+getResources().getText(R.string.dialog_model_delete_title));        
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				set_selected_line(-1);
				// Only the index entry is removed here: the count drops and updateModelList leaves
				// m_id out of the renumbered entries.
				number_of_models--;
				updateModelList(m_id);

				// If the active model was deleted, it keeps its contents but gets the default id
				// and name in the backup copy, so it no longer points at the removed id.
				if(m_id.equals(model.get_id())){  //Wenn das aktive Modell geloescht wurde, wird das neue Modell uebers Default-Modell geschrieben. 
					model.set_id(getString(R.string.default_model_id));
					model.setName(getString(R.string.default_model_name));
					model.writeModel((String)getResources().getText(R.string.backup_model_id), act);
				}
				recreate();   
			}
		});
		builder.setNegativeButton(R.string.cancel,null);
		AlertDialog dialog = builder.create();
		dialog.show();  		 
	}

	// Abspeichern eines neuen Modells
	private void saveNewModel(){		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setTitle(getString(R.string.dialog_save_model_titel));
		alert.setMessage(getString(R.string.dialog_save_model_text));

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String name = input.getText().toString();
				String m_id;
				boolean name_is_new = true;
				String m_id_old = "";
				// The scan skips row 0 (the new-model row) and covers every stored model, so it
				// relies on the save-mode layout where stored models start at index 1.
				for(int i=1; i<number_of_models+1; i++){   //0 = neues Modell
					if(name.equals(model_names.get(i))){
						m_id_old = model_ids.get(i);
						name_is_new = false;
						break;
					}
				}
				if(name_is_new){
					model.setName(name);
					// With a stored maximum of 5, the new id is the model prefix followed by 6.
					max_model_id_number++;
					m_id = (String)getResources().getText(R.string.model_id_prefix) + max_model_id_number;
					model.set_id(m_id);
					model.set_is_template(false);
					model.writeModel(m_id, act);
					model.set_isChanged(false);   
					model.writeModel((String)getResources().getText(R.string.backup_model_id), act);      //als aktives Modell sichern   

					// Replacing the placeholder at index 0 makes the new id the "0" entry when
					// updateModelList renumbers.
					model_ids.set(0, m_id);        //Wenn es selbst das neue Modell ist, muessen auch die Listen neu geschrieben werden. 
					model_names.set(0, name);
					// The count is raised before updateModelList so that the stored count includes
					// the new entry.
					number_of_models++;
					updateModelList("");
					finish();
				}				
				else{		
					// Saving under an existing name asks, then overwrites that model just like
					// tapping its row.
					final String m_id_existing = m_id_old;
					//Der Name existiert schon -> Mitteilung
					AlertDialog.Builder builder = new AlertDialog.Builder(act);  
					builder.setTitle(getResources().getText(R.string.dialog_name_exists_titel));
					builder.setMessage(name + getResources().getText(R.string.dialog_name_exists_text));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {  
							writeModelWithNewNameId(name, m_id_existing);
							finish();
						}
					});
					builder.setNegativeButton(R.string.cancel,null);
					AlertDialog dialog2 = builder.create();
					dialog2.show();  	 
				}
			}
		});

		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//cancel
			}
		});
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		// Stored for set_selected_line, which fails if called before this runs.
		menu = optionsMenu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.model_change, menu);

		// In predefined and save modes set_selected_line(-1) is not called, so selected_line keeps
		// its default 0 and the load action targets the first row until a row is tapped.
		if(predefined){
			menu.findItem(R.id.action_rename_model).setVisible(false);
			menu.findItem(R.id.action_delete_model).setVisible(false);
		}

		else if(save){
			menu.findItem(R.id.action_load_model).setVisible(false);
			menu.findItem(R.id.action_rename_model).setVisible(false);
			menu.findItem(R.id.action_delete_model).setVisible(false);
		} else{
			// In change mode every item starts disabled until a row is tapped.
			set_selected_line(-1);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every menu item is switched and its icon alpha set, fully opaque (255) for a valid row and
	 * 64 for none; each item needs an icon for getIcon to return one.
	 */
	private void set_selected_line(int pos){
		selected_line = pos;
		boolean enable = true;
		int alpha = 255;

		if(pos<0){
			enable = false;
			alpha = 64;
		}
		for(int i = 0; i<menu.size(); i++){
			menu.getItem(i).setEnabled(enable);
			menu.getItem(i).getIcon().setAlpha(alpha);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menuepunkte wirken nur, wenn eine Zeile ausgewaehlt ist
		boolean result = true; 
		// With no row selected, every item, including ones not handled here, is reported as
		// handled without doing anything.
		if(selected_line >=0){
			int id = item.getItemId();
			switch(id){
			case R.id.action_load_model:
				loadModel(selected_line);
				break;
			case R.id.action_rename_model:
				renameModel(selected_line);
				break;
			case R.id.action_delete_model:
				deleteModel(selected_line);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;			
			}
		}
		return result;
	}
}
