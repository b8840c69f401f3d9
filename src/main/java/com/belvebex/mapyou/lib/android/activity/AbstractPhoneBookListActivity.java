/*
 * An abstract activity for picking entries from a phone-book list. It hosts a list fragment
 * supplied by the subclass and sends the search box text to that fragment, which reloads the list.
 * It also keeps the set of selected phone numbers. Callers toggle selections with
 * setupItemBackgroundAndActionBarAppearance and switch to the add look with
 * changeAppearanceToAddPage. While any number is selected, Back or any menu item other than
 * confirm clears the selection instead of doing its usual action. Both appearance methods use the
 * confirm menu item, so onCreateOptionsMenu must have run first.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.ui.AbstractPhoneBookListFragment;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractPhoneBookListActivity extends AbstractBaseActivity
{
  private EditText searchText;
  private MenuItem confirmAddRecordsMenuItem;
  private View removeTextImage;
  private AbstractPhoneBookListFragment fragment;
  /**
   * Numbers in the order they were tapped, each held at most once. A non-empty list is what puts
   * the screen in add mode. The getter returns this live list itself.
   */
  private List<String> selectedPhoneNumbersInPhoneBook = new LinkedList<String>();
   
  protected abstract int getPageTitleId();
  protected abstract AbstractPhoneBookListFragment getCustomizedPhoneBookListFragment();
  protected abstract void confirmAddOperation(); 
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) 
  {
	super.onCreate(savedInstanceState);
    
	setContentView(R.layout.phone_book_selection);
    setTitle(getPageTitleId());
   
    searchText = (EditText) findViewById(R.id.search_text);
    removeTextImage = findViewById(R.id.remove_search_text);
   
    // Called once per onCreate. The fragment is kept so that every text change can pass the new
    // filter to it.
    fragment = getCustomizedPhoneBookListFragment();
    getSupportFragmentManager().beginTransaction().replace(R.id.contactListFragmentId, fragment).commit();
   
    searchText.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    
      @Override
      public void afterTextChanged(Editable s) 
      {
    	String searchString = searchText.getText().toString();
        fragment.setSearchString(searchString);
      	// The loader restarts on every edit, so the list re-queries with the current filter after
      	// each keystroke.
      	fragment.restartLoader();
      	
      	// The clear icon shows only while the field holds text. For example, typing "a" shows it
      	// and deleting that "a" hides it again.
      	if (searchString == null || searchString.equals(""))
      	{
      	  removeTextImage.setVisibility(View.GONE);	
      	}
      	else
      	{
      	  removeTextImage.setVisibility(View.VISIBLE);	
      	}
      }
    });
   
    removeTextImage.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v) 
      { 
    	// Clearing the field fires afterTextChanged above, which resets the fragment's filter and
    	// hides this icon.
    	searchText.setText(null); 
      }
    });
  }
  
  @Override
  protected void onResume() 
  {
    super.onResume();
  }
  
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) 
  {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.phone_book_selection_menu, menu);
    
    // Kept so onOptionsItemSelected can identify the confirm item and the appearance methods can
    // show or hide it.
    confirmAddRecordsMenuItem = menu.findItem(R.id.confirm_add);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) 
  {
	// The confirm item runs confirmAddOperation and then still reaches the super call. Any other
	// item, while numbers are selected, clears the selection and is consumed. With nothing
	// selected, it goes to super.
	if (menuItem.equals(confirmAddRecordsMenuItem))
	{
	  confirmAddOperation();	
	}
	else if (checkIfInAddPageMode())
	{
	  return true; 
	}
	
	return super.onOptionsItemSelected(menuItem);
  }
  
  @Override 
  public boolean onKeyDown(int keyCode, KeyEvent event)  
  {
    // With a selection, the first Back only clears it and stays on the screen. A second Back, with
    // the list now empty, goes to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && checkIfInAddPageMode()) 
    {
      return true; 
    }
   
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  protected void onDestroy() 
  {
    super.onDestroy();
    unbindDrawables(findViewById(R.id.phone_book_selection_layout));
  }
 
  /**
   * Despite its name, this has a side effect: when the selection is non-empty it restores the view
   * appearance, and it returns whether it did so.
   */
  private boolean checkIfInAddPageMode()
  {
    boolean result = false;
    
    if (!selectedPhoneNumbersInPhoneBook.isEmpty())
    {
      restoreScreenToViewPage();
      result = true;
    }
    
    return result;
  }

  private void restoreScreenToViewPage()
  {
	selectedPhoneNumbersInPhoneBook.clear();
	    
    // getTouchables covers only the row views currently in the list hierarchy, so those rows lose
    // the checked background.
    for (View view: fragment.getListView().getTouchables())
    {
      view.setBackgroundResource(android.R.color.transparent);	
    }
    
    changeAppearanceToViewPage();
  }
 
  /**
   * Toggles one number. For example, with ["A"] selected, tapping B gives ["A","B"] and the title
   * shows 2. Tapping A and then B empties the list and restores the view appearance. The add look
   * itself is applied by changeAppearanceToAddPage, not here.
   */
  public void setupItemBackgroundAndActionBarAppearance(View container, String phoneNumber) 
  {
    if (selectedPhoneNumbersInPhoneBook.contains(phoneNumber))
    {
      // The contains check above keeps each number in the list at most once.
      selectedPhoneNumbersInPhoneBook.remove(phoneNumber);
      container.setBackgroundResource(android.R.color.transparent);
    }
    else
    {
      selectedPhoneNumbersInPhoneBook.add(phoneNumber);
      container.setBackgroundResource(R.drawable.item_checked);  
    }
    
    if ( selectedPhoneNumbersInPhoneBook.isEmpty())
    { 
      changeAppearanceToViewPage();
    }
    else
    { 
      getSupportActionBar().setTitle(getString(R.string.selected_record, selectedPhoneNumbersInPhoneBook.size()));
    }
  }
  
  private void changeAppearanceToViewPage()
  {
	getSupportActionBar().setTitle(getString(getPageTitleId()));
	confirmAddRecordsMenuItem.setVisible(false);
	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));	
	// abTitle is checked because it may not be set.
	if (abTitle!=null) abTitle.setTextColor(getResources().getColor(R.color.accent_23));
  }
  
  /**
   * The title is set to a count of 1, so this expects to be used for the first selection. It does
   * not add the number to the selection list.
   */
  public void changeAppearanceToAddPage(View container)
  {
	container.setBackgroundResource(R.drawable.item_checked);
    getSupportActionBar().setTitle(getString(R.string.selected_record, 1));
    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_green_light));
    confirmAddRecordsMenuItem.setVisible(true);
    confirmAddRecordsMenuItem.setEnabled(true);
    
    SpannableString s = new SpannableString(getString(R.string.done));
    // The span covers the whole label, so all of the "done" text is drawn in white.
    s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
    confirmAddRecordsMenuItem.setTitle(s);
    if (abTitle!=null) abTitle.setTextColor(getResources().getColor(android.R.color.white));
  }
  
  public List<String> getSelectedPhoneNumbersInPhoneBook()
  {
    return selectedPhoneNumbersInPhoneBook;
  }  
}
