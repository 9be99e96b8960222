/*
 * Keeps a five-slot table of scores with six-character names and draws it on a canvas. It stores
 * the table and a games-played counter in one record of a record store. insertScore ranks a score
 * with findRank, shifts lower rows down, writes the padded name and saves at once, while
 * loadScores and saveScores share one byte layout. A separate thread runs run() for a short title
 * blink after a new entry, and stopAnimation ends it by zeroing the counters that loop reads. The
 * unsaved flag shows whether the last load or save reached storage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores extends Canvas implements Runnable {
    static public int slotCount = 5;
    static public int nameLength = 6;  
    
    public int[] scores;
    /**
     * Default names, each exactly nameLength chars padded with spaces; rows are overwritten char
     * by char, so every array must keep that length.
     */
    public char[][] names = { "Alex  ".toCharArray(),
                              "Maria ".toCharArray(), 
                              "Oscar ".toCharArray(),
                              "Wendy ".toCharArray(), 
                              "Tom   ".toCharArray() };
    /**
     * Stays null when opening fails; loadScores and saveScores then skip storage and leave unsaved
     * true.
     */
    public RecordStore recordStore = null;
    
    public int width, height;
    public int highlightIndex;
    public int lastInsertIndex;
    public boolean unsaved;
    
    /**
     * Bit 0x20 picks the title colours; bit 0x10 and the low four bits pick the title text in
     * paint.
     */
    public int blinkState = 0;
    public int frameCount = 0;
    public int gamesPlayed = 0;
    
    /**Initialize the high scores table in persistent storage**/
    public HighScores() {
      unsaved = false;
      
      try {
        // The true argument creates the store if it does not exist; any failure is swallowed and
        // leaves recordStore null.
        recordStore = RecordStore.openRecordStore("BestScores", true);
      } catch(Exception exception) { }
      
      scores = new int[slotCount];
      
      // Defaults from (slotCount-i)*20 are 100, 80, 60, 40, 20, kept when no stored table is read.
      for (int i=0; i<slotCount; i++) { scores[i] = (slotCount-i)*20; }
      loadScores();
      
      // Size is read once here and paint uses these cached values.
      width = getWidth();
      height = getHeight();
      
      highlightIndex = -1;
      lastInsertIndex = -1;
    }
    
    /**The animation thread**/
    public final void run() {
        
        // Runs 31 frames; blinkState 17 is 0x11, so the title reads NEW CHAMPION! until the last
        // frame.
        frameCount = 31;
        blinkState = 17;
        while (frameCount > 0) {
        
          frameCount--;
          
          // Flips the colour bit when frameCount is a multiple of 4, at 28, 24 and so on down to
          // 0, eight flips in all.
          if ((frameCount & 0x03) == 0) { blinkState ^= 0x20; }
          
          // A zero low nibble, as set by stopAnimation, skips both painting and sleeping.
          if ((blinkState & 0x0F) > 0) {
          
            // On the last frame the title drops to FIRST PLACE! with the colour bit cleared.
            if (frameCount <= 0) { blinkState = 1; }
            
            repaint();
            serviceRepaints();
            try { Thread.sleep(100); } catch(Exception exception) { }
          
          }
          
          /**Pause animation if not visible**/
          while (!isShown() && frameCount > 0) {
          
            try {
              
              // Polls every 100 ms and stops waiting once stopAnimation zeroes frameCount.
              Thread.sleep(100);
              
            } catch(Exception exception) { }
          }
        }
        
    }
    
    /**Animation thread interface**/
    public final void startAnimation() {
      new Thread(this).start();
    }
    
    /**Stop animation**/
    public final void stopAnimation() {
      blinkState = 0;
      // Zeroing frameCount makes both loops in run() end at their next check.
      frameCount = 0;
      repaint();
      serviceRepaints();
    }
    
    public final void finishGame() {
      stopAnimation();
      gamesPlayed++;
      // Saving here persists the new gamesPlayed count, which is stored after the table.
      saveScores();
    }
    
    /**Show the HighScores table**/
    public final void paint( Graphics g ) {
      g.setColor( 0xFFFFFF );
      g.fillRect( 0, 0, width,height );
      
      g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE ) );
      
      // The screen splits into seven bands of separatorHeight: title, five rows, footer.
      // lineHeight is the text offset inside a band, e.g. height 140 with a 16-pixel font gives
      // (140-112)/7-1 = 3 and bands of 20.
      int lineHeight = (height - 7 * g.getFont().getHeight()) / 7 - 1, separatorHeight = height / 7, y = separatorHeight;
      
      /**Paint the title bar**/
      g.setColor( (blinkState&0x20) == 0 ? 0xFF0000 : 0xAAAAAA );
      g.fillRect( 0, 0, width, separatorHeight );
      g.setColor( (blinkState&0x20) == 0 ? 0xFFFF00 : 0x000000 );
      // Low nibble 0 gives HIGH SCORES; otherwise bit 0x10 gives NEW CHAMPION!, nibble 1 gives
      // FIRST PLACE!, and any other nibble n gives NEW #n Score!.
      g.drawString( (blinkState&0x0F) == 0 ? "HIGH SCORES" : (blinkState&0x10) != 0 ? "NEW CHAMPION!" : (blinkState&0x0F) == 1 ? "FIRST PLACE!" : "NEW #" + (blinkState&0x0F) + " Score!", width/2, lineHeight, Graphics.HCENTER | Graphics.TOP );
      
      /**Draw the table...**/
      g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );
      g.setColor( 0x000000 );
      g.drawLine( 0, 0, width, 0 );
      g.drawLine( 0, y, width, y );
      g.drawLine( 0, y + separatorHeight*slotCount, 0, 0 );                   // Border line
      g.drawLine( width/2 + 7, y + separatorHeight*slotCount, width/2+7, y ); // Separator line
      g.drawLine( width-1, y + separatorHeight*slotCount, width-1, 0 );       // Border line
      
      /**Paint the score table**/
      for( int j=0; j<HighScores.slotCount; j++ ) {
        // The row at highlightIndex is drawn red and bold; -1 highlights none.
        if( highlightIndex == j ) {
          g.setColor( 0xFF0000 );
          g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
        }
        else {
          g.setColor( 0xFF );
          g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM ) );
        }
        
        g.drawString( "" + scores[j], width-2, y + lineHeight, Graphics.RIGHT | Graphics.TOP );
        g.drawString( String.valueOf( names[j] ), 2, y + lineHeight, Graphics.LEFT | Graphics.TOP );
        
        g.setColor( 0x000000 );
        // After the last row y is the top of the footer band.
        y += separatorHeight;
        g.drawLine( 0, y, width, y ); // Separator line
      }
      
      /**Paint the footer**/
      g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE ) );
      g.setColor( 0 );
      g.fillRect( 0, y, width, separatorHeight );
      g.setColor( 0xFFFFFF );
      g.drawString( "HIGH SCORES", width/2, y + lineHeight, Graphics.HCENTER | Graphics.TOP );
    }
  
    /**Compare the score to the scores in the table**/
    public final int findRank( int score ) {
      // The comparison is strict, so a tie ranks below the existing entry. With 100, 80, 60, 40,
      // 20 a score of 80 gets rank 2, and 20 or less returns -1.
      for( int i=0; i<slotCount; i++ ) {
        if( score > scores[i] ) {
          return i;
        }
      }
      
      return -1;
    }
    
    /**Insert the score and name into the table**/
    public final int insertScore( String name, int score ) {
      
      int rank = findRank( score );
      // Set even when the rank is -1, which clears any highlight.
      highlightIndex = rank;
      
      if( rank == -1 ) { return rank; }
      
      // Shifts from the bottom up and drops the last row. Chars are copied rather than array
      // references, so each row keeps its own array and the write to names[rank] below cannot
      // change another row.
      for( int i=slotCount-1; i>rank; --i ) {
        scores[i] = scores[i-1];
        
        for( int j=0; j<nameLength; j++ ) { names[i][j] = names[i-1][j]; }
      }
      
      scores[rank] = score;
      
      // A null name stores "Player" but leaves lastInsertIndex on the earlier name, moved down a
      // slot with the shift or off the table, so getPlayerName keeps returning that name.
      if( name == null ) {
        name = "Player";
        if( lastInsertIndex >= rank ) { lastInsertIndex = ( lastInsertIndex + 1 < slotCount ) ? lastInsertIndex + 1 : -1; }
      }
      else {
        lastInsertIndex = rank;
      }
      
      // Newlines become spaces before trimming; the loop cuts to nameLength and pads with spaces,
      // e.g. Samantha becomes Samant.
      name = name.replace( '\n', ' ' ).trim();
      for( int i=0; i<nameLength; i++ ) {
        if( i < name.length() ) {
          names[rank][i] = name.toCharArray()[i];
        }
        else {
          names[rank][i] = ' ';
        }
      }
      
      // Saved before returning so the new entry persists at once.
      saveScores();
      return rank;
    }
  
    public final String getPlayerName() {
      if( lastInsertIndex >= 0 ) {
        // Trim removes the padding added in insertScore.
        return String.valueOf( names[lastInsertIndex] ).trim();
      }
      else {
        return "Player";
      }
    }
  
    /**Load the scores from persistent storage**/
    public final void loadScores() {
        
      byte[] data = null;
      
      if( recordStore == null ) {
        unsaved = true;
        return;
      }
      
      try {
        // An empty store is seeded with the current table and data stays null, so nothing is read
        // back.
        if( recordStore.getNumRecords() == 0 ) {
          this.saveScores();
        }
        else {
          // Record 1 is the only record read or written.
          data = recordStore.getRecord( 1 );
        }
        
        if( data != null ) {
          // A short or unreadable record throws and sets unsaved; slots read before the failure
          // keep their loaded values.
          ByteArrayInputStream bais = new ByteArrayInputStream( data );
          DataInputStream dis = new DataInputStream( bais );
          
          // Layout per slot is an int score followed by nameLength two-byte chars, then
          // gamesPlayed, e.g. 5*(4+12)+4 = 84 bytes.
          for( int i=0; i<slotCount; i++ ) {
            scores[i] = dis.readInt();
            
            for( int j=0; j<nameLength; j++ ) {
              names[i][j] = dis.readChar();
            }
          }
          
          gamesPlayed = dis.readInt();
        }
      } catch( Exception exception ) { unsaved = true; }
    }
    
    /**Write the table to persistent storage.**/
    public final void saveScores() {
      byte[] data = null;
      // Set first and cleared only after a successful write, so every early return leaves it true.
      unsaved = true;
      
      if( recordStore == null ) {
        return;
      }
      
      /**Store the data...**/
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream( baos );
      
      try {
        for( int i=0; i<slotCount; i++ ) {
          dos.writeInt( scores[i] );
          for( int j=0; j<nameLength; j++ ) {
            dos.writeChar( names[i][j] );
          }
        }
        dos.writeInt( gamesPlayed );
      }
      catch( IOException iOException ) { return; }
      
      data = baos.toByteArray();
      
      /**Write the data to the record store**/
      try {
        // With a record present, id 1 is overwritten; otherwise addRecord creates the first
        // record, which in a new store is id 1, the one loadScores reads.
        if( recordStore.getNumRecords() > 0 ) {
          recordStore.setRecord( 1, data, 0, data.length );
        }
        else {
          recordStore.addRecord( data, 0, data.length );
        }
      }
      catch( RecordStoreException recordStoreException ) { return; }
      
      unsaved = false;
    }
}
