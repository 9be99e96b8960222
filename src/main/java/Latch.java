/**
 * Lets a thread block in await until another calls setSignaled(true); await never clears the flag,
 * and timeout only bounds each single wait.
 */
public class Latch
{
  public boolean signaled = false;

  public Latch(Bustin_Blox owner){}
  
  public final synchronized void setSignaled( boolean value )
  {
    signaled = value;
    notify( );
  }
  
  public final synchronized boolean await( int timeout )
  {
    if( signaled )
    {
      return signaled;
    }
    
    do
    {
      try
      {
        wait( timeout );
      }
      catch( InterruptedException interruptedException )
      {
      }
    } while( signaled == false );
    
    return signaled;
  }
}
