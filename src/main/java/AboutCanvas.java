/*
 * Shows a static splash screen with the app title, a version string and contact lines, drawn
 * centred in rows that each take one eighth of the screen height. The Graph midlet opens it
 * through show(), and any key press hands the display over to the midlet's calendarCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutCanvas extends Canvas {
    
    Display display;
    
    Graph midlet;
    
    int width;
    int height;
    int centerX;
    
    Font largeFont;
    Font boldFont;
    Font smallFont;
    
    int rowHeight;

    public AboutCanvas(Graph midlet) {
        this.midlet = midlet;
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        display = Display.getDisplay(midlet);
    }
    
    final void show() {
        display.setCurrent(this);
    }

    protected final void paint(Graphics g) {
        // Size is read on every paint, so the layout follows whatever dimensions the canvas has at
        // that moment.
        width = getWidth();
        height = getHeight();
        centerX = width/2;
        // Title sits at row 0, the six text lines at rows 1 to 6 shifted down 2 pixels, and the
        // hint is anchored to the bottom edge; for example, a 208-pixel height gives 26-pixel
        // rows.
        rowHeight = height/8;
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        g.setFont(largeFont);
        g.drawString("График работы", centerX, 0, Graphics.HCENTER | Graphics.TOP);
        g.setFont(boldFont);
        g.drawString("v 0.1.3", centerX, rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("© Developer", centerX, 2*rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("ICQ: 12345678", centerX, 3*rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("e-mail:", centerX, 4*rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("author@mail.example", centerX, 5*rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("graph.example", centerX, 6*rowHeight + 2, Graphics.HCENTER | Graphics.TOP);
        g.setFont(smallFont);
        g.drawString("Press any key", centerX, height-3, Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    public final void keyPressed(int keyCode) {
        // Every key code leads here, so any key leaves the screen; calendarCanvas is non-null
        // because Graph builds it before this canvas.
        display.setCurrent(midlet.calendarCanvas);
    }
}
