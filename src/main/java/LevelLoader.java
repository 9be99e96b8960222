import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LevelLoader {
	
	public int cellCount = 80;
	public int extraCount = 4;	
	public byte[] cellData = new byte[cellCount * 16];
	public byte[] extraData = new byte[extraCount * 16];
	
	/**
	 * Reads 1280 cell bytes (80 * 16), then 64 extra bytes (4 * 16). Returns false when the
	 * resource is absent, too short or reading throws.
	 */
	public final boolean loadLevel() {
		InputStream inStream = getClass().getResourceAsStream("/bustinblox.lev");
		if (inStream != null) {  
			try {
				// readFully, as a stream may give fewer bytes a read than asked for.
				DataInputStream dataStream = new DataInputStream(inStream);
				dataStream.readFully(cellData, 0, cellCount * 16);
				dataStream.readFully(extraData, 0, extraCount * 16);
				inStream.close();
				return true;
			} //try block
			catch (IOException e) {
				try {
					inStream.close();
				} //try block
				catch (IOException e2) {
				} //catch block
			} //catch block
		} //if
		return false;
	} //loadLevel
	
}
