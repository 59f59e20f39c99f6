/*
 * Full-screen canvas that shows one status line while checking a license over HTTP. The
 * constructor reads the check frequency and grace runs from properties and makes itself current.
 * validate loads three ints from store 3 (failure flag, runs since the last check, failed
 * contacts), contacts the server through checkServer when needed, updates the counters from the
 * result, writes them back to store 3, and returns the result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class LicenseCanvas extends Canvas
{
	private String serverUrl;
	private int gameId ;
	private byte channelId ;
	private String userId ;
	private String version ;
	private static PAPERBOY midlet ;
	private int w ;
	private int h ;
	private String message;
	/**
	 * Launches allowed between server checks; the default is 10.
	 */
	private int frequency = 10;
	private int result = 0;
	private static boolean REC_DEF_LFLAG = false;
	private static int REC_DEF_RUNS = 0;
	private static int REC_DEF_OVER = 0;
	private static boolean REC_DEF_FLAG = false;
	/**
	 * Number of failed contacts tolerated outside demo mode before validate returns -1.
	 */
	private static int GRACE_INTERVAL = 1;

	public LicenseCanvas( String serverUrl, int gameId, byte channelId, String userId, String version, PAPERBOY midlet)
	{
		String s;
		this.serverUrl = serverUrl ;
		this.gameId = gameId;
		this.channelId = channelId;
		this.userId = userId;
		this.version = version;
		LicenseCanvas.midlet = midlet;
		setFullScreenMode(true);
		w = getWidth();
		h = getHeight();
		message = "";

		if( ( s = GameController.getProperty("Glu-Mrc-Check-Frequency", null) ) != null )
		{
			// A non-numeric property makes parseInt throw here.
			frequency = Integer.parseInt(s);
		}

		if( ( s = GameController.getProperty("Glu-Mrc-Grace-Runs", null) ) != null )
		{
			GRACE_INTERVAL = Integer.parseInt(s);
		}

		Display.getDisplay( LicenseCanvas.midlet ).setCurrent( this );
	}
	
	public final int validate()
	{
		if ( version.equals("128") )
		{
			showStatus( "Validating Demo..." );
		}
		else
		{
			showStatus( "Validating License..." );
		}

		try
		{
			REC_DEF_FLAG = false;
					
			// A missing record sets REC_DEF_FLAG, which forces a check on first run. A read that
			// throws leaves the static values as they were.
			if ( GameCore.hasStore(3) )
			{
				ByteArrayInputStream bais = new ByteArrayInputStream( GameCore.readStore(3) );
				DataInputStream dis = new DataInputStream(bais);
				
				REC_DEF_LFLAG = (dis.readInt() != 0);
				REC_DEF_RUNS  = dis.readInt();
				REC_DEF_OVER  = dis.readInt();
				dis.close();
				bais.close();
			}
			else
			{
				REC_DEF_LFLAG = false;
				REC_DEF_RUNS = 0;
				REC_DEF_FLAG = true;
				REC_DEF_OVER = 0;
			}
		}
		catch(Exception e)
		{
		}	
				
		result = 0;
		// With frequency 10, run counts 0 to 9 skip the server and are incremented; at 10 a check
		// happens.
		boolean checkNow = (REC_DEF_LFLAG || REC_DEF_FLAG || REC_DEF_RUNS >= frequency);
		if( checkNow )
		{
			result = checkServer();

			switch( result )
			{
				// The server could not be reached. Outside demo mode each failure raises the
				// count, and the result becomes 0 while the count is within the grace runs: with
				// grace 1, the first failure returns 0 and the second returns -1. The flag stays
				// set, so the next launch checks again.
				case -1:
				{
					REC_DEF_LFLAG = true;
	
					if( !GameController.featureFlags[2] )
					{
						REC_DEF_OVER++;

						if( REC_DEF_OVER <= GRACE_INTERVAL )
						{
							result = 0;
						}
			
						REC_DEF_LFLAG = true;
					}
					break;
				}

				case 0:
				{
					REC_DEF_LFLAG = false;
					REC_DEF_RUNS = 1;
					break;
				}

				case 1:
				{
					// Pushes the run count past frequency so the next launch checks again.
					REC_DEF_RUNS = frequency + 1;
					break;
				}

				// Covers 2 and any other value. Outside demo mode it counts as a pass and resets
				// the runs; in demo mode it becomes -1 and forces a recheck.
				default:
				{
					if( !GameController.featureFlags[2] )
					{
						REC_DEF_LFLAG = false;
						REC_DEF_RUNS = 1;
					}
					else
					{
						REC_DEF_LFLAG = true;
						result = -1;
					}
					break;
				}
			}
		}
		else
		{
			REC_DEF_RUNS++;
		}

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(REC_DEF_LFLAG ? 1 : 0);
			dos.writeInt(REC_DEF_RUNS);
			dos.writeInt(REC_DEF_OVER);
			byte[] data = baos.toByteArray();
			baos.close();
			GameCore.writeStore(3, data);
		}
		catch(Exception e)
		{
		}

		return result;
	}

	/**
	 * Tries up to three times. The URL is serverUrl, then "type=demo&" when demo and Mrc are both
	 * on, then uid, cid, gid, ver and the appended property. A first byte of '0', '1' or '2' is
	 * returned directly. Any other reply sets version to "2.0" for the retry, and the third such
	 * reply returns 2. A null stream or an exception also uses up an attempt, and the third of
	 * those returns -1.
	 */
	private int checkServer()
	{		
		InputStream openInputStream = null;
		int i = 0;
		String demoStr = "" ;
		
		if ( GameController.featureFlags[2] && GameController.featureFlags[1] )
		{
			demoStr = "type=demo&" ;
		}
		String sAddy = GameController.getProperty( "Glu-MRC-URL-Append", "" );

		while( true )
		{
			try
			{
				String url = serverUrl + demoStr +
							 "uid=" + userId +
							 "&cid=" + channelId +
							 "&gid=" + gameId +
							 "&ver=" + version +
							 sAddy + "";
			
				openInputStream = GameCore.openUrl( url, new String[][] { { "User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0" },
																		{ "Content-Type", "application/octet-stream" },
																		{ "Connection", "close" } } );

				if ( openInputStream != null )
				{
					byte[] readlen = new byte[6] ;
					openInputStream.read(readlen) ;

					switch( readlen[0] )
					{
						case '0':
						{
							return 0;
						}

						case '1':
						{
							return 1;
						}

						case '2':
						{
							return 2;
						}

						case '3':
						{
							// Parses bytes 2 to 5 as a number, so "3 6001" gives 6001 and returns
							// 2. A non-numeric tail throws and counts as a failed attempt.
							switch( Integer.parseInt( new String( readlen, 2, readlen.length - 2 ) ) )
							{
								case 6001:
								case 6002:
								{
									return 2;
								}

								default:
								{
									break;
								}
							}
							break;
						}
					}

					i++ ;

					if (i <= 2)
					{ 
						version = "2.0" ;
					}
					else
					{
						return 2;
					}
				}
				else
				{
					i++;

					if ( i > 2 )
					{
						return -1;
					}
				}
			}
			catch (Exception e)
			{
				i++ ;
				
				if ( i > 2 )
				{
					return -1;
				}
			}
			finally
			{
				try
				{
					// Runs after every attempt, including ones that return, so each stream is
					// closed.
					if ( openInputStream != null )
					{
						openInputStream.close();
					}
				}
				catch (Exception ex)
				{
						return 2;
				}
			}
		}
	}

	private void showStatus( String status )
	{
		this.message = status ;
		repaint();
		serviceRepaints();
	}
	
	public final void showNotify()
	{
	}

	public final void paint(Graphics g)
	{
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, w, h );
		g.setColor( 0xFFFFFF );
		g.drawString( message, w >> 1, h >> 1, Graphics.BASELINE | Graphics.HCENTER );
	}

	/**
	 * Keeps paint's fill and centring in step with the new size.
	 */
	protected final void sizeChanged( int w, int h )
	{
		this.w = w;
		this.h = h;
	}
}
