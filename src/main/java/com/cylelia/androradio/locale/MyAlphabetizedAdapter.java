package com.cylelia.androradio.locale;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cylelia.androradio.R;
import com.cylelia.androradio.view.RadioAdapter;

import java.util.Map;
import java.util.TreeMap;

/** 
 * an {@link Adapter} that manages a {@link ListView} with sections
 * controlled by indexers.
 */
public class MyAlphabetizedAdapter extends RadioAdapter implements SectionIndexer {
	
    /**
     * Header rows are mixed into the list: each used section gets one header before its items. So
     * adapter position = cursor position + headers before the section + 1.
     */
    private AlphabetIndexer indexer;
    /**
     * Maps each used section to its rank among used sections, which is the number of headers
     * before it.
     */
    private SparseIntArray sectionToOffset;
    /**
     * After buildIndex, maps each used section to the adapter position of its header row. Keys are
     * kept sorted by the TreeMap.
     */
    private Map<Integer, Integer> sectionToPosition;
    
    //Sections that contain at least one item, in ascending order
    private int [] usedSectionNumbers;
    
    private volatile boolean isInitialized;

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = 2;

    
    public MyAlphabetizedAdapter(Context context, Cursor cursor, boolean autoRequery, int layoutId) {
		super(context, cursor, autoRequery, layoutId);
		buildIndex(cursor);
	}

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = super.swapCursor(newCursor);
        buildIndex(newCursor);
        return oldCursor;
    }

	/**
	 * Maps each section to position of the real first item.
	 * Must containe unique elements
	 * Collection is sorted
	 */
    private void buildIndex(Cursor c) {
        // A null cursor keeps the old maps but marks the adapter uninitialized, so every method
        // falls back to plain cursor positions.
        if (c != null) {
            sectionToPosition = new TreeMap<Integer, Integer>();
            sectionToOffset = new SparseIntArray();
            
            //tracks sections
            indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            int index = 0;
            int sectionNumber = 0;

            int countOfRadio = super.getCount();

            //sections are unknown, but position is known
            for (index = countOfRadio-1; index>=0; index--){
            	// Walking from the last row down, each put overwrites the last, so each section
            	// keeps the cursor position of its first row.
            	sectionToPosition.put(indexer.getSectionForPosition(index), index);
            }

            //index positions == numbers of sections
            index = 0;
            usedSectionNumbers = new int [sectionToPosition.keySet().size()];
            for (Integer section: sectionToPosition.keySet()){
            	sectionToOffset.put(section.intValue(), index);
            	usedSectionNumbers[sectionNumber]=section.intValue();
            	index++;
            	sectionNumber++;
            }
            //for search which item provide position for section
            for (Integer section: sectionToPosition.keySet()){
            	// Example: rows "Abba", "Adele", "Bach" give first rows A→0 and B→2, and offsets
            	// A→0 and B→1. Headers are then A→0 and B→3, with items at 1, 2 and 4.
            	sectionToPosition.put(section.intValue(), sectionToPosition.get(section.intValue())+sectionToOffset.get(section.intValue()));
            }
            
            isInitialized = true;
        }else{
        	isInitialized = false;
        }
        // Notified in both branches so the list redraws after every cursor swap, including a null
        // one.
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
    	return TYPE_COUNT;
    }

    /**
     * index starts with 0
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
    	// A section with no rows resolves to the header of the next used section. Past the last
    	// used section the result is getCount(). If not initialized, the result is 0.
    	int pos = 0;
    	if(isInitialized && (indexer!=null)){
    		if(sectionToOffset.get(sectionIndex, -1) == -1){
    			// Unused section: jump to the next used section
    			int maxCounter = usedSectionNumbers.length;
        		// Check index bound
    			int index = 0;
        		while(index < maxCounter) {
        			if(sectionIndex > usedSectionNumbers[index]){
        				// Position is not found
        				index++;
        			} else if(sectionIndex == usedSectionNumbers[index]){
        				//Position is found
        				break;
        			} else {
        				//Position is greater than section
        				break;
        			}
        		}
        		//end of collection
        		if(index == maxCounter){
        			pos = getCount();
        		}else{
        			// The indexer gives the cursor position of the section's first row; adding the
        			// headers before it gives the header's adapter position.
        			pos = indexer.getPositionForSection(usedSectionNumbers[index])+sectionToOffset.get(usedSectionNumbers[index]);
        		}
    		} else {
        		pos = indexer.getPositionForSection(sectionIndex) + sectionToOffset.get(sectionIndex);
    		}
    	}
    	return pos;
    }

    //Returns the used section a list position falls in.
    @Override 
    public int getSectionForPosition(int position) {
    	// Finds the last used section whose header is at or before the position. Positions before
    	// the first header report section 0.
    	int sectionPos = 0;
    	if(isInitialized){
    		
    		int maxCounter = usedSectionNumbers.length;
    		// Check index bound
			int index = 0;
    		while(index < maxCounter) {
    			// Relies on usedSectionNumbers being ascending, which keeps header positions
    			// ascending too.
    			if(position >= sectionToPosition.get(usedSectionNumbers[index])){
    				// Position is not found
    				index++;
    			} else {
    				break;
    			}
    		}
    		if(index > 0) {
    			sectionPos = usedSectionNumbers[index-1];
    		}
    	}
        return sectionPos;
    }

    @Override
    public Object[] getSections() {
    	if(!isInitialized)
    		return null;
    	else
    		return indexer.getSections();
    }

    @Override
    public int getItemViewType(int position) {
        
    	// A row is a header exactly when it is the header position of its own section.
    	if(isInitialized && (usedSectionNumbers!=null))
    		return ( (position == getPositionForSection(getSectionForPosition(position)))?TYPE_HEADER:TYPE_NORMAL);
    	else
            return TYPE_NORMAL;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled, so header rows can be made
        // unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Nothing is clickable until an index has been built.
        if(!isInitialized){
            return false;
        }
        if(usedSectionNumbers==null){
            return true;
        }

        switch( getItemViewType(position) ) {
            case TYPE_HEADER:
                return false;
            default:
            	return true;
        }
    }
    
    @Override
    public Object getItem(int position) {
    	if(!isInitialized)
    		return super.getItem(position);
    	int viewType = getItemViewType(position);
    	switch(viewType) {
    	case TYPE_NORMAL:
    		// Removes the headers before this section and its own header. Example: position 4 in
    		// section B (offset 1) reads cursor row 2.
    		return super.getItem(position-sectionToOffset.get(getSectionForPosition(position))-1);
    	case TYPE_HEADER:
    	default:
    		return null;
    	}
    }
    
    /**
	   * Cannot get Count directly from indexer.
	   */
    @Override
    public int getCount() {
		if(!isInitialized)
			return super.getCount();

		/*
		 * Gotta be careful not to return a valid count
		 * if the parent hasn't been initialized yet or
		 * if the parent's count is 0 as getCount is called
		 * when the list is initialized before ever 
		 * being initialized....
		 */
		int count = 0;
		// Adds one row per used section. The total stays 0 while the cursor is empty.
		if(super.getCount()!=0) {
			count = super.getCount()+usedSectionNumbers.length;
		}
		return count;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if(!isInitialized) {
			return super.getView(position, convertView, parent);
		}

		final View result;
		if (sectionToOffset != null) {
			int itemViewType = getItemViewType(position);
			switch(itemViewType) {
			case TYPE_HEADER:
				if (convertView == null) {
					result = LayoutInflater.from(mContext).inflate(R.layout.alphabet_header, parent, false);
				} else {
					result = convertView;
				}
				((TextView) result.findViewById(R.id.header)).setText((String) getSections()[getSectionForPosition(position)]);
			break;
			case TYPE_NORMAL:
			default:
				// Shifts the position back by the section's headers, the same mapping getItem
				// uses.
				Integer pos = sectionToOffset.get(getSectionForPosition(position));
				if (pos != null && pos >= 0) {
					// skip the headers before this item
					result = super.getView(position-pos-1, convertView, parent);
				} else {
					result = super.getView(position, convertView, parent);
				}
			}
		}else{
			result = super.getView(position, convertView, parent);			
		}
		return result;
	}

}
