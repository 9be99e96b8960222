/*
 * Holds a moving object's position, velocity, size in cells and a frame countdown. move applies
 * one step and clamps the object to the field, computeBounds boxes the next step, and save and
 * load stream the fields that change. Positions use 8 units per cell, as the shifts by 3 show.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Ball {
	
	public int kind, posX, posY, cols, rows, velX, velY, frames;
	
	public final void move() {
		posX += velX;
		posY += velY;
		
		// Keep the position inside the playfield
		if (posX < 8) {
			posX = 8;
		} //if
		if (posY < 0) {
			posY = 0;
		} //if
		// The right edge is clamped in cell units: cols 10 and posX 900 give 112 + 10 = 122 > 120,
		// so posX becomes 110 << 3 = 880.
		if (((posX >> 3) + cols) > 120) {
			posX = (120 - cols) << 3;
		} //if
		if (frames > 0) {
			--frames;
		} //if
	} //move
	
	public final void computeBounds(Bounds bounds) {
		int x, y;
		
		x = posX + velX;
		y = posY + velY;
		bounds.set(x, y, x + ((cols - 1) << 3), y + ((rows - 1) << 3));
	} //computeBounds
	
	/**
	 * The write order posX, posY, velX, velY, frames must match load, and kind, cols and rows are
	 * not stored.
	 */
	public final boolean save(DataOutputStream outStream) {
		try {
			outStream.writeInt(posX);
			outStream.writeInt(posY);
			outStream.writeInt(velX);
			outStream.writeInt(velY);
			outStream.writeInt(frames);
			return true;
		} //try block
		catch (IOException e) {
		} //catch block				
		return false;
	} //save

	public final boolean load(DataInputStream inStream) {
		try {
			posX = inStream.readInt();
			posY = inStream.readInt();
			velX = inStream.readInt();
			velY = inStream.readInt();
			frames = inStream.readInt();
			return true;
		} //try block
		catch (IOException e) {
		} //catch block				
		return false;
	} //load

	public Ball(int kind, int posX, int posY, int cols, int rows, int velX, int velY) {
		this.kind = kind;
		this.posX = posX;
		this.posY = posY;
		this.cols = cols;
		this.rows = rows;
		this.velX = velX;
		this.velY = velY;
		this.frames = 0;
	} //Ball
	
	public Ball() {
		kind = 0;
		frames = 0;
	} //Ball

}
