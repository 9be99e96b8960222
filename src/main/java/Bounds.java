/**
 * Rectangle edges; set takes left, top, right, bottom in that order.
 */
public class Bounds {
	
	public int left, right, top, bottom;
	
	public final void set(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	} //set
	
	public Bounds() {
		set(0, 0, 0, 0);
	} //Bounds
	
}
