/*
 * Decodes image bytes into a form with Done, Zoom In and Zoom Out commands. Done is forwarded to
 * the listener that opened the viewer, which decides what to show next. Zooming keeps a level in
 * zoomLevel: 0 is a half-size view made by nearest-neighbour resampling, 1 the original, and 2, 4,
 * 8 and up an enlarged centre crop. Every view is rebuilt from the decoded original, not from the
 * previous view.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ImageViewer extends Form implements CommandListener {

	private Command backCommand;
	private Command zoomInCommand;
	private Command zoomOutCommand;

	private byte[] imageBytes = null;
	private CommandListener listener;
	private ImageItem imageItem;

	public Image image;
	/**
	 * 0 for half size, 1 for the original, otherwise a power of two used as the zoom factor.
	 */
	public int zoomLevel;


	public ImageViewer(byte[] imageBytes, CommandListener listener) {
		super("View picture");
		
		this.listener = listener;
		this.imageBytes = imageBytes;
	
		backCommand = new Command("Done", Command.BACK, 1);
		zoomInCommand = new Command("Zoom In", Command.ITEM, 1);
		zoomOutCommand = new Command("Zoom Out", Command.ITEM, 1);
	
		addCommand(backCommand);
		addCommand(zoomInCommand);
		addCommand(zoomOutCommand);
		setCommandListener(this);
		
		// If decoding fails, image stays null and both zoom commands are ignored.
		showImage();
		this.zoomLevel = 1;
	}

	public final void commandAction(Command command, Displayable display) {
		if (command == backCommand) 
		{
			listener.commandAction(command, display);
		}
		else if (image != null)
		{
			if (command == zoomInCommand) 
			{
				if (this.zoomLevel == 0) 
				{
					this.zoomLevel = 1;
					imageItem.setImage(image);
				} 
				else 
				{
					// No upper bound: each Zoom In doubles the factor, so 1 goes to 2, then 4,
					// then 8.
					this.zoomLevel = this.zoomLevel * 2;
					imageItem.setImage(zoomImage(image, this.zoomLevel));
				}
			} 
			else if (command == zoomOutCommand) 
			{
				if (zoomLevel == 1) 
				{
					zoomLevel = 0;    
					imageItem.setImage(scaleImage(image));
				} 
				else 
				{
					if (zoomLevel == 2) 
					{
						this.imageItem.setImage(image);
						this.zoomLevel = 1;
					} 
					else if (this.zoomLevel <= 2) 
					{
						return;
					} 
					else 
					{
						this.zoomLevel = this.zoomLevel / 2;
						imageItem.setImage(zoomImage(image, this.zoomLevel));
					}
				}
			}
		}
	}

	private void showImage() {
		try 
		{
			image = Image.createImage(imageBytes, 0, imageBytes.length);
			imageItem = new ImageItem(null, image, Item.LAYOUT_DEFAULT, null);
			imageItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
			append(imageItem);
		}
		catch (Exception e) 
		{
			StringItem bodyItem = new StringItem(null, "Error displaying image..." + e.toString());
			append(bodyItem);
		}
	}

	// Nearest-neighbour resampling of a w x h pixel array to W x H
    private static int[] scaleRGB(int[] input, int w,int h, int W,int H) 
	{
        int outIndex = 0;
        int size = W * H;
        int[] output = new int[size];
        for(int q = 0; q < H; q++) 
		{
            // Maps output row q to source row q*h/H; halving h=100 to H=50, q=3 reads row 6.
            int rowOffset = (q * h / H) * w;
            for(int p = 0; p < W; p++) 
			{
                int column = p * w / W;
                output[outIndex++] = input[rowOffset + column];
            }
        }
        return output;
    }

	private Image scaleImage(Image image) 
	{
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		
		// Integer division rounds odd sizes down, e.g. 101 by 75 becomes 50 by 37.
		int targetWidth = sourceWidth / 2;
		int targetHeight = sourceHeight / 2;

		int[] data = new int[sourceWidth * sourceHeight];
		image.getRGB(data, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		
		int[] scaledData = scaleRGB(data, sourceWidth, sourceHeight, targetWidth, targetHeight);

		// true keeps the alpha channel of the copied pixels.
		return Image.createRGBImage(scaledData, targetWidth, targetHeight, true);
	}

	// Enlarges the centre of the image, repeating each source pixel zoomFactor times
	private static Image zoomImage(Image image, int zoomFactor) {
		int width = image.getWidth();
		int height = image.getHeight();
		Image canvas = Image.createImage(width, height);
		Graphics g = canvas.getGraphics();

		int rowRepeat = 0;
		// Starting at height/(2*zoomFactor) centres the crop: with height 100 and factor 2, source
		// rows 25 to 74 are each drawn twice.
		int sourceY = (height / (2 * zoomFactor));

		for(int y = 0; y < height; y++) 
		{
			int columnRepeat = 0;
			int sourceX = (width / (2 * zoomFactor));
			for(int x = 0; x < width; x++)
			{
				// Copies one 1 by 1 pixel per call, repeated zoomFactor times in each direction
				// before the source position advances.
				g.drawRegion(image, sourceX, sourceY, 1, 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
				columnRepeat++;
				if(columnRepeat == zoomFactor) 
				{
					sourceX++;
					columnRepeat = 0;
				}
			}
			rowRepeat++;
			if(rowRepeat == zoomFactor) 
			{
				sourceY++;
				rowRepeat = 0;
			}
		}
	// Returns an immutable copy of the mutable canvas.
	return Image.createImage(canvas);
	}

}
