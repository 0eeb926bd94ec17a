/*
 * Shows a full-screen canvas with an image centred above an optional one-line label, and any key
 * press sends the stored command to the listener. The static drawMessageBox wraps text at spaces
 * and draws it in a centred box with a border. BouncingCanvas uses that box for its overlay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MessageCanvas extends GameCanvas
{
	private Image image;
	private String label;
	private int height;
	private int width;
	private Command command;
	private CommandListener listener;

	public MessageCanvas(CommandListener listener, String imageName, String label, Command command)
	{
		//yes, it can receive input, that's the whole point.
		super(false);
		setFullScreenMode(true);
		this.listener=listener;
		this.label=label;
		this.height=getHeight();
		this.width=getWidth();
		try
		{
			// If the image fails to load, the error is ignored.
			image=Image.createImage(imageName);
		}
		catch(Exception e)
		{
		}
		this.command=command;
	}

	public MessageCanvas(CommandListener listener, byte[] imageData, String label, Command command)
	{
		// Decodes the whole byte array into an image and passes it to the private constructor.
		this(listener, Image.createImage(imageData, 0, imageData.length), label, command);
	}

	private MessageCanvas(CommandListener listener, Image image, String label, Command command)
	{
		//yes, it can receive input, that's the whole point.
		super(false);
		setFullScreenMode(true);
		this.listener=listener;
		this.height=getHeight();
		this.width=getWidth();
		this.image=image;
		this.label=label;
		this.command=command;
	}

	public final void paint(Graphics g)
	{
		g.setColor(255,255,255);
		g.fillRect(0,0,getWidth(),getHeight());
		int labelHeight=0;
		if(label!=null && !label.equals(""))
		{
			g.setColor(5,5,5);
			Font f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
			labelHeight=f.getHeight();
			g.setFont(f);
			// The label is centred and anchored by its bottom edge one pixel above the bottom of
			// the canvas.
			g.drawString(label, (width/2), (height-1), g.BOTTOM|g.HCENTER);
		}
		//the image is centered in the area above the label
		int imageAreaHeight=height-labelHeight;
		int imageWidth=image.getWidth();
		int imageHeight=image.getHeight();
		// For example, with a height of 200, a label 16 pixels tall and an image 40 pixels tall,
		// the image top is at (184-40)/2 = 72.
		g.drawImage(image, (width-imageWidth)/2, (imageAreaHeight-imageHeight)/2, g.TOP|g.LEFT);
	}

	public static void drawMessageBox(Graphics g, String text, int borderColor, int fillColor, int txtColor, int width, int height, int font)
	{
		if(text==null || text=="")
		{
			return;
		}
		Font txtFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,font);
		// Element 0 holds the shrinking head of the text, and later elements hold the split-off
		// tails, with the most recent one at index 1.
		Vector lines=new Vector(1,1);
		int txtHeight=0;
		int txtWidth=txtFont.stringWidth(text);
		lines.addElement(text);
		// An exception while wrapping is ignored, and the lines built so far are kept.
		try
		{
			//wrap the text at spaces until it fits the given width
			while(txtWidth>width)
			{
				// Each pass splits off the last word, with its leading space. If that word and the
				// current second line together fit the width, they are merged; otherwise the word
				// becomes a new second line. The loop runs while the head or the newest tail is
				// wider than the width, and stops early if the head has no space left.
				int ind=text.lastIndexOf(' ');
				if(ind==-1)
				{
					break;
				}
				String line2=text.substring(ind,text.length());
				text=text.substring(0,ind);
				if(lines.size()>1 && txtFont.stringWidth(lines.elementAt(1)+" "+line2) < width)
				{
					line2=line2+" "+lines.elementAt(1);
					lines.removeElementAt(1);
				}
				txtWidth=txtFont.stringWidth(text);
				if(txtFont.stringWidth(line2)>txtWidth)
				{
					txtWidth=txtFont.stringWidth(line2);
				}
				lines.setElementAt(text.trim(),0);
				lines.insertElementAt(line2.trim(),1);
			}
		}
		catch(Exception e)
		{
		}
		//the box fits the widest of the wrapped lines
		for(int i=0;i<lines.size();++i)
		{
			if(txtFont.stringWidth((String)lines.elementAt(i))>txtWidth)
			{
				txtWidth=txtFont.stringWidth((String)lines.elementAt(i));
			}
		}

		txtHeight=(txtFont.getHeight())*(lines.size());
		//gave it 2px padding in x axis and 3 px in y
		int boxWidth=txtWidth+4;
		// The box height is the text height plus 3 pixels plus one extra pixel per line; for
		// example, two lines in a 15-pixel font give 30+3+2 = 35.
		int boxHeight=txtHeight+3+lines.size();
		int xCord=(width-boxWidth)/2;
		int yCord=(height-boxHeight)/2;
		g.setColor(fillColor);
		g.setStrokeStyle(g.SOLID);
		g.fillRect(xCord, yCord, boxWidth, boxHeight);
		g.setColor(borderColor);
		// These two rectangles draw a double border: the outer one sits one pixel outside the fill
		// and the inner one on its edge.
		g.drawRect(xCord-1, yCord-1, boxWidth+1, boxHeight+1);
		g.drawRect(xCord, yCord, boxWidth-1, boxHeight-1);
		g.setColor(txtColor);
		g.setFont(txtFont);
		for(int i=0;i<lines.size();++i)
		{
			// Each line starts 2 pixels in from the left and top of the box, and lines are spaced
			// one font height apart.
			g.drawString((String)lines.elementAt(i),xCord+2,yCord+((txtFont.getHeight())*i)+2,g.TOP|g.LEFT);
		}
	}

	public final void release()
	{
		image=null;
		label=null;
	}

	public final void keyPressed(int keyCode)
	{
		if(listener!=null)
		{
			// Every key sends the same command, whatever keyCode is.
			listener.commandAction(command, this);
		}
	}
}
