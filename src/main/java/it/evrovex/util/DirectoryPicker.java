/*
 * Lets the user browse external storage and choose a directory, then returns its absolute path to
 * the caller under CHOSEN_DIRECTORY. Each screen lists one directory. Tapping a subdirectory
 * starts a new DirectoryPicker for result, so picking a folder several levels down builds a stack
 * of pickers. When the innermost picker returns a path with RESULT_OK, each parent's
 * onActivityResult passes it straight back through returnDir, which unwinds the whole stack at
 * once. The options menu selects the current directory or creates a subfolder in it, and the new
 * subfolder opens in a new picker the same way.
 */
package it.evrovex.util;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.evrovex.myplaces.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPicker extends ListActivity {

    private File dir;
    /**
     * Defaults used when the starting intent carries no extras.
     */
    private boolean showHidden = false; 
    private boolean onlyDirs = true;

    public final static String ONLY_DIRS = "onlyDirs";
    public final static String SHOW_HIDDEN = "showHidden";
    public final static String CHOSEN_DIRECTORY = "chosenDir";
    public final static String START_DIR = "startDir";

    /**
     * Request code used between nested pickers. onActivityResult passes a result back only when
     * the code matches.
     */
    public final static int PICK_DIRECTORY = 43522432;
    
    public DirectoryPicker(){
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        
        // Used as the starting point unless START_DIR names an existing directory. A path that is
        // missing or points to a file is silently ignored.
        dir = Environment.getExternalStorageDirectory();
        
        if (extras != null) {
            String preferredStartDir = extras.getString(START_DIR);
            // These flags are passed to every nested picker, so the whole chain filters entries
            // the same way.
            showHidden = extras.getBoolean(SHOW_HIDDEN, false);
            onlyDirs = extras.getBoolean(ONLY_DIRS, true);
            if(preferredStartDir != null){
                File startDir = new File(preferredStartDir);
                if(startDir.isDirectory()){
                    dir = startDir;
                }
            }
        }
        
        setContentView(R.layout.directorypicker);
        setTitle( dir.getAbsolutePath() );
        
        String directoryName = dir.getName();
        if(directoryName.length()==0) {
            // The root directory has no name
        }
        
        ListView lv = getListView();
        lv.setTextFilterEnabled( true );
        
        // The ListView shows this whenever the adapter has no entries, for example a directory
        // with no subfolders when onlyDirs is set.
        TextView emptyView = new TextView( this );
        emptyView.setText( R.string.directoryPicker_emptyFolder );
        emptyView.setTextSize( 22 );
        emptyView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
        addContentView( emptyView, emptyView.getLayoutParams() );
        lv.setEmptyView( emptyView );
        
        // An unreadable directory gets a toast and an empty list, but the menu still allows
        // selecting it.
        if(!dir.canRead()){
            Toast toast = Toast.makeText( getApplicationContext(), R.string.directoryPicker_cantRead, Toast.LENGTH_LONG );
            toast.show();
        }
        else{
            populateList();
        }
        
    }
    
    private void populateList(){
        final ArrayList<File> files = filter(dir.listFiles(), onlyDirs, showHidden);
        // Reuses list rows: a row view is inflated only when the ListView has none to reuse. Its
        // text is then set to the file name, not the full path.
        setListAdapter(new ArrayAdapter<File>(this, R.layout.directorypicker_list_item, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = LayoutInflater.from(DirectoryPicker.this).inflate(R.layout.directorypicker_list_item, null);
                }
                File item = getItem(position);
               
                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                text1.setText(item.getName());
                
                return convertView;
            }
        });
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on plain files do nothing. Only directories open a new picker level.
                if(files.get(position).isDirectory()){
                    String path = files.get(position).getAbsolutePath();
                    Intent intent = new Intent(DirectoryPicker.this, DirectoryPicker.class);
                    intent.putExtra(START_DIR, path);
                    intent.putExtra(SHOW_HIDDEN, showHidden);
                    intent.putExtra(ONLY_DIRS, onlyDirs);
                    startActivityForResult(intent, PICK_DIRECTORY);                    
                }
            }
        });
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A child picker that the user backed out of returns RESULT_CANCELED, so this picker stays
    	// on screen and browsing continues at this level.
    	if( requestCode==PICK_DIRECTORY && resultCode==Activity.RESULT_OK ){
    		String path = (String) data.getExtras().get(CHOSEN_DIRECTORY);
    		returnDir( path );
    	}
    }
    

    private void returnDir(String path){

        Intent result = new Intent();
        result.putExtra( CHOSEN_DIRECTORY, path);
        setResult( Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Keeps an entry only if it passes both filters: with onlyDirs true, files are dropped, and
     * with showHidden false, hidden entries are dropped. The result is sorted in File's natural
     * order, which compares pathnames, so entries within one directory appear alphabetically by
     * name.
     */
    public ArrayList<File> filter(File[] file_list, boolean onlyDirs, boolean showHidden){
        ArrayList<File> files = new ArrayList<File>();
        for (File file : file_list){
            if (onlyDirs && !file.isDirectory()){
                continue;
            }
            if (!showHidden && file.isHidden()){
                continue;
            }else{
                files.add(file);
            }
        }
        Collections.sort(files);
        return files;
    }
    
    
    final int MENUITEM_AddFolder = 199;
    final int MENUITEM_SelectFolder = 201;
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		

		// The menu is rebuilt from scratch each time it is prepared, so the add item follows the
		// current write permission of dir.
		menu.clear();
		
		int pos=1;
		
		// Adding a folder is offered only for a writable directory. pos numbers the items so that
		// the add item, when present, comes before select.
		if( dir.canWrite() ){
			menu.add(100, MENUITEM_AddFolder, pos++, R.string.directoryPicker_menuItem_add).setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		menu.add(100, MENUITEM_SelectFolder, pos++, R.string.directoryPicker_menuItem_select).setIcon(android.R.drawable.ic_menu_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		boolean ret = false;
				
			if (item.getItemId() == MENUITEM_SelectFolder ){
				
				returnDir( dir.getAbsolutePath() );
				ret = true;

			} else if (item.getItemId() == MENUITEM_AddFolder ){
				
				
				
				final EditText input = new EditText(DirectoryPicker.this);
				input.setHint( getString(R.string.directoryPicker_addNewFolderDialogHint) );
				
				final CustomDialog dialog = CustomDialog.createWithCustomView(this, getString(R.string.directoryPicker_addNewFolderDialogTitle), input, 0,0,0, new CustomDialog.SimpleClickListener(){
					
					@Override
					public void onPositive(int which, View view) {
						
						String name = input.getText().toString();
						final File newDir = new File(dir,name);
						
						try{
							// mkdir returns false when the folder already exists or cannot be
							// created. In that case nothing happens and no message appears; only
							// an exception shows the error toast.
							boolean created = newDir.mkdir();
							if( created ){
								
			                    // The new folder opens as a nested picker, so choosing inside it
			                    // returns its path the same way as any other nested pick.
			                    Intent intent = new Intent(DirectoryPicker.this, DirectoryPicker.class);
			                    intent.putExtra(START_DIR, newDir.getAbsolutePath() );
			                    intent.putExtra(SHOW_HIDDEN, showHidden);
			                    intent.putExtra(ONLY_DIRS, onlyDirs);
			                    startActivityForResult(intent, PICK_DIRECTORY);
			                    
							}
						}catch(Exception e){
							Toast.makeText(DirectoryPicker.this, getString(R.string.directoryPicker_addNewFolderError)+e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				
				});
				
				
				dialog.show(getFragmentManager(), "newFolder");
				
				ret = true;
				
			} else {
				ret = super.onOptionsItemSelected(item);
			}

		return ret;
	}
    
}
