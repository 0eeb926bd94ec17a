/*
 * Animates small images that move one pixel per step diagonally and bounce off the canvas edges,
 * with a message box drawn over them on each frame. The constructor sizes the play area and the
 * sprite count from the canvas size. showNotify rebuilds the sprites and starts an animator thread
 * that calls repaint every frameDelay milliseconds, and each paint advances every sprite before
 * drawing it. hideNotify clears running so the loop ends, and that thread, if still the current
 * animator, then drops the arrays.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	A kind of screen saver: bouncing images behind a message box.
*/
public final class BouncingCanvas extends Canvas implements Runnable,CommandListener
{
	private Random random=new Random();
	/**
	 * Each row is {image index 0 or 1, x, y, x step, y step}, and each step is always +1 or -1.
	 */
	private int[][] sprites;
	private int maxX;
	private int maxY;
	private int spriteSize;
	private int left;
	private int top;
	private int rightBound;
	private int bottomBound;	
	private Image[] frames;
	private String message;
	private boolean running=true;
	private int spriteCount;
	private int frameDelay=45;
	private Image backBuffer;
	private Thread animator;
	/**
	 * The row is chosen by dirInd+2 and holds new steps for an x-edge hit, a y-edge hit and a
	 * corner hit, in that order; for example, moving (1,1) gives row 4, whose pairs are (-1,1),
	 * (1,-1) and (-1,-1).
	 */
	private static final int[][] DIRECTIONS={{1,-1,-1,1,1,1},{-1,-1,1,1,-1,1},null,{1,1,-1,-1,1,-1},{-1,1,1,-1,-1,-1}};
	private PacketSender sender;
	private Games game;

	/**
		If dismissable, a Stop command lets the user abandon the game and cancel the packet sender.
	*/
	public BouncingCanvas(Games game, String message, PacketSender sender, boolean dismissable)
	{
		this.game=game;
		top=1;
		left=1;
		spriteSize=14;
		// This leaves room for the 14-pixel sprite plus a 2-pixel margin, so a sprite at
		// rightBound or bottomBound is still fully on screen.
		maxX=getWidth()-(spriteSize+2);
		maxY=getHeight()-(spriteSize+2);
		rightBound=left+maxX;
		bottomBound=top+maxY;
		// One sprite per 11 pixels of height, so a canvas 220 pixels tall gets 20 sprites.
		spriteCount=getHeight()/11;
		// initialize needs spriteCount, maxX and maxY, so it must run after they are set.
		initialize();
		this.sender=sender;
		if(!isDoubleBuffered())
		{
			// Without platform double buffering, paint composes the frame in this image and copies
			// it to the screen with one drawImage.
			backBuffer=Image.createImage(getWidth(),getHeight());
		}
		if(dismissable)
		{
			Command stopCommand=new Command("Stop",Command.STOP,1);
			addCommand(stopCommand);
			setCommandListener(this);
		}
		this.message=message;
	}

	private void initialize()
	{
		frames=new Image[2];
		try
		{
			for(int i=0;i<2;++i)
				frames[i]=Image.createImage("/res/i/b"+i+".png");
		}
		catch(IOException e)
		{
		}
		
		sprites=new int[spriteCount][5];
		for(int i=0;i<sprites.length;++i)
		{
			// nextInt()%2 gives -1, 0 or 1, and abs turns that into image index 0 or 1.
			sprites[i][0]=Math.abs(random.nextInt()%2);
			// >>>1 makes the value non-negative, so x falls in 10..maxX-11; with maxX 160 that is
			// 10..149.
			sprites[i][1]=(random.nextInt()>>>1)%(maxX-20)+10;
			sprites[i][2]=(random.nextInt()>>>1)%(maxY-20)+10;
			// The low bit gives 0 or 1, and 0 is mapped to -1 below.
			sprites[i][3]=(random.nextInt())&1;	//is speed
			sprites[i][4]=(random.nextInt())&1;
			if(sprites[i][3]==0)
			{
				sprites[i][3]=-1;
			}
			if(sprites[i][4]==0)
			{
				sprites[i][4]=-1;
			}
		}
	}

	public final void paint(Graphics screenGraphics)
	{
		Graphics g=screenGraphics;
		if(backBuffer!=null)
		{
			g=backBuffer.getGraphics();
		}
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		// Sprites move once per paint, so their speed follows the repaint rate.
		moveSprites();
		for(int i=0;i<sprites.length;++i)
		{
			int typeInd=sprites[i][0];
			int x=sprites[i][1];
			int y=sprites[i][2];
			g.drawImage(frames[typeInd],x,y,Graphics.TOP|Graphics.LEFT);
		}
		MessageCanvas.drawMessageBox(g, message, 0x000000, 0xfffa00, 0x000000, getWidth(), getHeight(), Font.SIZE_MEDIUM);
		if(g!=screenGraphics)
		{
			screenGraphics.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
		}
	}

	private void moveSprites()
	{
		for(int i=0;i<sprites.length;++i)
		{
			int x=sprites[i][1];
			int y=sprites[i][2];
			int speedX=sprites[i][3];
			int speedY=sprites[i][4];
			// The sum codes the direction: (1,1) gives 2 and (-1,-1) gives -2, while the two mixed
			// cases both give 0 and are split below into -1 for (1,-1) and 1 for (-1,1). Row 2 of
			// DIRECTIONS is therefore never used.
			int dirInd=speedX+speedY;
			if(dirInd==0)
			{
				dirInd=speedX+2*speedY;
			}		
			// cond becomes 1 for an x edge, 2 for a y edge and 3 for a corner, and (cond-1)*2
			// turns it into column 0, 2 or 4.
			int cond=0;
			if(x<=left || x>=rightBound)
			{
				cond+=1;
			}
			if(y<=top || y>=bottomBound)
			{
				cond+=2;
			}
			if(cond!=0)
			{
				cond=(cond-1)*2;
				sprites[i][3]=DIRECTIONS[dirInd+2][cond];
				sprites[i][4]=DIRECTIONS[dirInd+2][cond+1];
			}
			// The new step is applied in the same frame, so a bouncing sprite moves off the edge
			// at once.
			sprites[i][1]=sprites[i][1]+sprites[i][3];
			sprites[i][2]=sprites[i][2]+sprites[i][4];
		}
	}

	public final void run()
	{
		// The loop also ends when showNotify has replaced animator with a newer thread.
		while(running && animator==Thread.currentThread())
		{
			try
			{
				Thread.sleep(frameDelay);
			}
			catch(InterruptedException e)
			{
			}
			repaint();	
			Thread.yield();
		}
		// This shares the lock with showNotify, so an old thread clears the arrays only if no new
		// animator has taken over.
		synchronized(this)
		{
			if(animator==Thread.currentThread())
			{
				sprites=null;
				frames=null;
			}
		}
	}

	private void stopRunning()
	{
		running=false;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if(game.abandonGame())
		{
			sender.cancel();
			GameUi.getInstance().showHome(null);
		}
	}

	public final synchronized void showNotify()
	{
		super.showNotify();
		// Rebuilt here because run drops sprites and frames when it stops.
		initialize();
		running=true;
		animator=new Thread(this);
		animator.start();
	}

	public final void hideNotify()
	{
		super.hideNotify();
		stopRunning();
	}
	
}
