/*
 * Loads four integer display flags from SettingStore, builds the calendar and about canvases and a
 * help form, and passes display control between them. CalendarCanvas reads the flags and the
 * shared Calendar directly during paint and changes them in its key handling, so both are ready
 * before the canvases exist. Startup shows the about screen, a key there leads to the calendar,
 * the calendar's description command leads to the form, and the form's OK command returns to the
 * calendar.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class Graph extends MIDlet implements CommandListener {
    
    Form form;
    int twelveHourShift;
    int eightDayCycle;
    int twelveHourDigits;
    int showWeekdays;
    static Command okCommand = new Command("OK", Command.BACK, 1);
    
    AboutCanvas aboutCanvas;
    
    SettingStore settings;
    CalendarCanvas calendarCanvas;
    /**
     * Starts at the current moment; CalendarCanvas moves it by setting new millisecond values.
     */
    Calendar calendar = Calendar.getInstance();
        
    public Graph() {
        settings = new SettingStore();
        // A missing record reads back as "-1", so each flag starts negative on first run and is
        // clamped to 0 below; a stored non-numeric value would make parseInt throw here.
        twelveHourShift = Integer.parseInt(settings.readRecord((byte)1));
        eightDayCycle = Integer.parseInt(settings.readRecord((byte)2));
        twelveHourDigits = Integer.parseInt(settings.readRecord((byte)3));
        showWeekdays = Integer.parseInt(settings.readRecord((byte)4));
        if(twelveHourShift < 0) twelveHourShift = 0;
        if(eightDayCycle < 0) eightDayCycle = 0;
        if(twelveHourDigits < 0) twelveHourDigits = 0;
        if(showWeekdays < 0) showWeekdays = 0;
        // Canvases are built only after the flags are loaded, and the calendar comes before the
        // about screen, whose key handler refers to it.
        calendarCanvas = new CalendarCanvas(this);
        aboutCanvas = new AboutCanvas(this);
        form = new Form("Графиг бригад");
	form.addCommand(okCommand);
        form.append(new StringItem(null, "Этот мидлет поможет Вам оперативно определить как работают бригады в любой день. Переключение между 8-ми и 12-ти часовыми рабочими днями кнопкой '9', в 12-ти часовом переключение между разными графиками '7'. Передвижение: вверх-вниз (или 2/8) по месяцу, вправо-влево (или 6/4) по недельно. Бригады с 1-й по 4-ю расположены по порядку с верху вниз."));
    }

    protected final void startApp() {
        // With this midlet as the form's listener, okCommand on the help form brings back the
        // calendar.
        form.setCommandListener(this);
        aboutCanvas.show();
    }
    
    protected final void pauseApp() {
    }

    public final void commandAction(Command c, Displayable d) {
        // Only okCommand is handled, and the source displayable is ignored.
        if(c == okCommand) Display.getDisplay(this).setCurrent(calendarCanvas);
    }

    protected final void destroyApp(boolean unconditional) {
        // Both canvases are cleared before the platform is told the midlet has finished.
        calendarCanvas = null;
        aboutCanvas = null;
        notifyDestroyed();
    }

}
