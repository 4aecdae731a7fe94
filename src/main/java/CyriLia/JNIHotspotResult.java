/*
 * Collects Hotspot objects in insertion order and returns them sorted by pixel count; each
 * getHotspotList call sorts the internal list in place and returns that same list.
 */
package CyriLia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JNIHotspotResult implements Serializable{

	private HotspotsComparator comparator = new HotspotsComparator();
	
	private ArrayList<Hotspot> _hotspots; 
	
	public JNIHotspotResult(){
		_hotspots = new ArrayList<Hotspot>();
	}
	
	public void addHotspot(Hotspot hotspot){
		_hotspots.add(hotspot);
	}

	public int getNumberOfHotspots() {
		return _hotspots.size();
	}
	
	public ArrayList<Hotspot> getHotspotList(){
		Collections.sort(_hotspots, comparator);
		return _hotspots;
	}
	
	public class HotspotsComparator implements Serializable, Comparator<Hotspot>{
		
		public HotspotsComparator(){
			
		}
		// Sorts hotspots by pixel count, largest first
		@Override
		public int compare(Hotspot lhs, Hotspot rhs) {
			// With lhs at 10 pixels and rhs at 4, this gives 4-10=-6, so lhs sorts first.
			return rhs._nbOfPixels - lhs._nbOfPixels;
		}
		
	}
	
}
