/*
 * Draws a horizontal strip of consecutive days starting at the midlet's calendar date, one column
 * per day, with year and month headers, day numbers, an optional weekday row and four rows of
 * shift marks. paint() recomputes all layout and date fields from midlet.calendar and the midlet's
 * flags every time. keyPressed() then reuses the month and the leap-adjusted daysInMonth left by
 * the last paint to move the date. Number keys toggle flags and persist them through
 * midlet.settings, arrow game actions move the date by a week or a month, and the commands open
 * the about screen or the description form, or exit.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CalendarCanvas extends Canvas implements CommandListener
{
    int width;
    int height;
    
    int cellWidth;
    int columns;
    int halfCell;
    /**
     * Serves as the loop index and, when the strip crosses a month end, briefly as the x pixel of
     * the divider line.
     */
    int column;
    int row;
    
    Graph midlet;
    
    Font dayFont;
    Font shiftFont;
    
    static Command exitCommand = new Command("Выход", Command.BACK, 6); 
    static Command authorCommand = new Command("Автор", Command.ITEM, 4);
    static Command descriptionCommand = new Command("Описание", Command.ITEM, 3);
    
    private String[] monthNames = { "январь", "февраль", "март", "апрель", "май",
        "июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
    
    private String[] weekdayNames = { "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};

    int dayOfMonth;
    int month;
    int year;

    int rowHeight;
    /**
     * Top edge of the row being drawn, advanced by rowHeight before each new row.
     */
    int y;
    int dayOffset;
    long epochDay;
    int dayNumber;
    /**
     * keyPressed also borrows this field to hold a month length.
     */
    int weekday;
    
    /**
     * Index 1 is rewritten to 28 or 29 on each paint for the displayed year.
     */
    int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Each pattern table is indexed by a day count modulo its length (16, 4 or 8), and the
     * matching *Offsets array shifts that index per row, so the four rows show one pattern at
     * different phases.
     */
    int[] digitTable={ 0, 1, 1, 1, 1, 0, 2, 2, 2, 2, 0, 3, 3, 3, 3, 0 };
    int[] quadTable={ 2, 1, 0, 0 };
    int[] octTable={ 0, 2, 2, 0, 1, 1, 0, 0 };
    int[] digitOffsets = { 0, 8, 4, -4 };
    int[] quadOffsets = { 0, 2, 1, -1 };
    int[] octOffsets = { 0, 4, -2, 2 };
    /**
     * paint overwrites both entries before any quadMark or octMark call reads them.
     */
    char[] symbols = { '1', '2' };
    
    CalendarCanvas(Graph midlet)
    {
        this.midlet = midlet;
        dayFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        shiftFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        addCommand(descriptionCommand);
        addCommand(authorCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }
    
    protected final void paint(Graphics g)
    {
        dayOfMonth = midlet.calendar.get(Calendar.DAY_OF_MONTH);
        month = midlet.calendar.get(Calendar.MONTH);
        year = midlet.calendar.get(Calendar.YEAR);
        width = getWidth();
        height = getHeight();
        rowHeight = shiftFont.getHeight() + 2;
        // The cell fits two digits plus 2 pixels; for example, 18-pixel cells on a 176-pixel
        // canvas give 9 columns and a halfCell of 9.
        cellWidth = dayFont.stringWidth("22") + 2;
        columns = width/cellWidth;
        halfCell = cellWidth/2;
        symbols[0] = (midlet.twelveHourDigits == 0) ? 'Н':'1';
        symbols[1] = (midlet.twelveHourDigits == 0) ? 'Д':'2';
        // Whole UTC days since the Unix epoch; column 0 is given day index epochDay - 1.
        epochDay = midlet.calendar.getTime().getTime()/86400000L;
        dayOffset = (int)epochDay - 1;
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        g.setFont(dayFont);
        y = 0;
        // The reset comes first because the array persists between paints; with the Gregorian rule
        // below, 2000 gets 29 days and 1900 gets 28.
        daysInMonth[1] = 28;
        if((year%4==0) && ((year%100!=0) || (year%400==0))) daysInMonth[1] = 29;
        // The strip runs past the month end; for example, 28 April with 8 columns gives 28 + 7 =
        // 35 > 30, so the divider goes at x = (30 - 28 + 1) * 20 = 60 with 20-pixel cells.
        if(dayOfMonth + columns - 1 > daysInMonth[month]) {
            column = (daysInMonth[month] - dayOfMonth + 1)*cellWidth;
            // Only a December crossing needs two year labels, split at the same divider.
            if(month == Calendar.DECEMBER) {
                g.drawLine(column, y-1, column, y+rowHeight-1);
                g.drawString(""+year, column-2, y, Graphics.RIGHT | Graphics.TOP);
                g.drawString(""+(year+1), column+2, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(""+year, width/2, y, Graphics.HCENTER | Graphics.TOP);
            }
            y+=rowHeight;
            g.drawLine(column, y-1, column, y+6*rowHeight-1);
            g.drawString(monthNames[month], column-2, y, Graphics.RIGHT | Graphics.TOP);
            g.drawString(monthNames[(month+1)%12], column+2, y, Graphics.LEFT | Graphics.TOP);
            y+=rowHeight;
            for(column=0;column<columns;column++) {
                dayNumber = dayOfMonth+column;
                // Days past the month end restart from 1, so 31, 32 become 31, 1.
                if(dayNumber > daysInMonth[month]) dayNumber -= daysInMonth[month];
                // Since 1 January 1970 was a Thursday, a Saturday gives remainder 1 and a Sunday
                // gives 2, so weekends are drawn in red.
                weekday = (dayOffset+column)%7;
                if(weekday==1 || weekday==2) g.setColor(0xff1111);
                g.drawString(""+dayNumber, halfCell + column*cellWidth, y, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0x000000);
            }
        } else {
            g.drawString(""+year, width/2, y, Graphics.HCENTER | Graphics.TOP);
            g.drawString(monthNames[month], width/2, y+=rowHeight, Graphics.HCENTER | Graphics.TOP);
            y+=rowHeight;
            for(column=0;column<columns;column++) {
                weekday = (dayOffset+column)%7;
                if(weekday==1 || weekday==2) g.setColor(0xff1111);
                g.drawString(""+(dayOfMonth+column), halfCell + column*cellWidth, y, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0x000000);
            }
        }
        // Rule under the day-number row, separating it from the rows below.
        g.drawLine(0, y-1, width, y-1);
        if(midlet.showWeekdays == 1) {
            Font weekdayFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            y+=rowHeight;
            g.setFont(weekdayFont);
            for(column=0;column<columns;column++) {
                // The +4 aligns the index with weekdayNames; Saturday, with dayOffset+column ≡ 1,
                // gives (1 + 4) % 7 = 5, which is "Сб".
                weekday = (dayOffset+column+4)%7;
                if(weekday==5 || weekday==6) g.setColor(0xff1111);
                g.drawString(weekdayNames[weekday], halfCell + column*cellWidth, y, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0x000000);
            }
        }
        g.setFont(shiftFont);
        // twelveHourShift chooses the digit pattern; otherwise eightDayCycle chooses the 4-day or
        // 8-day pattern.
        if(midlet.twelveHourShift == 0) {
            // 8-hour schedule: shifts 1-3
            for(row=0;row<4;row++) {
                y+=rowHeight;
                for(column=0;column<columns;column++) {
                    // Worked case: with dayOffset+column = 20, row 0 reads digitTable[4] = 1 and
                    // shows '1', row 1 reads digitTable[28 % 16 = 12] = 3, and row 3 reads
                    // digitTable[16 % 16 = 0] = 0 and shows a bullet.
                    g.drawString(""+digitMark(dayOffset+column+digitOffsets[row]), halfCell + column*cellWidth, y,
                    Graphics.HCENTER | Graphics.TOP);
                }
                g.drawLine(0, y-1, width, y-1);
            }
        } else if(midlet.eightDayCycle == 0) {
            // 12-hour schedule, 4-day pattern
            for(row=0;row<4;row++) {
                y+=rowHeight;
                for(column=0;column<columns;column++) {
                    g.drawString(""+quadMark(dayOffset+column+quadOffsets[row]), halfCell + column*cellWidth, y,
                    Graphics.HCENTER | Graphics.TOP);
                }
                g.drawLine(0, y-1, width, y-1);
            }
        } else {
            // 12-hour schedule, 8-day pattern
            for(row=0;row<4;row++) {
                y+=rowHeight;
                for(column=0;column<columns;column++) {
                    g.drawString(""+octMark(dayOffset+column+octOffsets[row]), halfCell + column*cellWidth, y,
                    Graphics.HCENTER | Graphics.TOP);
                }
                g.drawLine(0, y-1, width, y-1);
            }
        }
    }
    
    /**
     * Table values 1 to 3 become the matching digit character, and 0 becomes a bullet.
     */
    private char digitMark(int i) {
        switch(digitTable[i%16]) {
            case 1: return '1';
            case 2: return '2';
            case 3: return '3';
        }
        return '•';
    }
    
    /**
     * Four-day 12-hour pattern; symbols[0] and symbols[1] are the two shift marks, either letters
     * or digits depending on twelveHourDigits.
     */
    private char quadMark(int i) {
        // For example, i = 5 reads quadTable[1] = 1 and returns symbols[0], while entries equal to
        // 0 fall through to the bullet.
        switch(quadTable[i%4]) {
            case 1: return symbols[0];
            case 2: return symbols[1];
        }
        return '•';
    }
    
    /**
     * Same mapping as quadMark over the 8-entry table; for example, i = 12 reads octTable[4] = 1.
     */
    private char octMark(int i) {
        switch(octTable[i%8]) {
            case 1: return symbols[0];
            case 2: return symbols[1];
        }
        return '•';
    }
    
    /**
     * Each toggle flips a 0/1 flag on the midlet and writes it under its record key (1
     * twelveHourShift, 2 eightDayCycle, 3 twelveHourDigits, 4 showWeekdays); the repaint at the
     * end shows the result.
     */
    public final void keyPressed(int key) {
        switch(key) {
            case KEY_NUM1:
                if(midlet.twelveHourDigits == 0) {
                    midlet.settings.writeRecord((byte)3,(""+(midlet.twelveHourDigits = 1)));
                    break;
                }
                midlet.settings.writeRecord((byte)3,(""+(midlet.twelveHourDigits = 0)));
                break;
            case KEY_NUM7:
                // The cycle flag is only flipped while the 12-hour layout is active; otherwise the
                // key changes nothing.
                if(midlet.twelveHourShift == 1) {
                    if(midlet.eightDayCycle == 1) {
                        midlet.settings.writeRecord((byte)2,(""+(midlet.eightDayCycle = 0)));
                        break;
                    }
                    midlet.settings.writeRecord((byte)2,(""+(midlet.eightDayCycle = 1)));
                }
                break;
            case KEY_NUM9:
                if(midlet.twelveHourShift == 0) {
                    midlet.settings.writeRecord((byte)1,(""+(midlet.twelveHourShift = 1)));
                    break;
                }
                midlet.settings.writeRecord((byte)1,(""+(midlet.twelveHourShift = 0)));
                break;
            case KEY_NUM0:
                if(midlet.showWeekdays == 0) {
                    midlet.settings.writeRecord((byte)4,(""+(midlet.showWeekdays = 1)));
                    break;
                }
                midlet.settings.writeRecord((byte)4,(""+(midlet.showWeekdays = 0)));
                break;
            default:
            Date date;
            long millis;
            // Every other key is mapped to a game action, and the calendar moves by whole days of
            // milliseconds.
            switch(getGameAction(key)) {
                case UP:
                    // The previous month's length is taken from the last painted month, with
                    // January using December's 31; from 15 March in a non-leap year this subtracts
                    // 28 days and lands on 15 February.
                    weekday = (month==Calendar.JANUARY) ? 31 : daysInMonth[month-1];
                    date = midlet.calendar.getTime();
                    millis = date.getTime()-(86400000L*weekday);
                    break;
                case LEFT:
                    date = midlet.calendar.getTime();
                    millis = date.getTime()-(604800000L);
                    break;
                case RIGHT:
                    date = midlet.calendar.getTime();
                    millis = date.getTime()+(604800000L);
                    break;
                case DOWN:
                    date = midlet.calendar.getTime();
                    // Adds the current month's length, so the day can drift; 31 January plus 31
                    // days lands on 3 March in a non-leap year.
                    millis = date.getTime()+(86400000L*daysInMonth[month]);
                    break;
                // Keys without a handled action only repaint and skip the date update.
                default:
                    repaint();
                    return;
            }
            // The Date instance is reused: the new time is set on it and then pushed back into the
            // shared calendar.
            date.setTime(millis);
            midlet.calendar.setTime(date);
            break;
        }
        repaint();
    }
    
        /**
         * Commands are matched by identity against the static instances added in the constructor.
         */
        public final void commandAction(Command c, Displayable d) {
        if (c == authorCommand) {
            midlet.aboutCanvas.show();
        } else if (c == descriptionCommand) {
            Display.getDisplay(midlet).setCurrent(midlet.form);
        } else if (c == exitCommand) {
            midlet.destroyApp(true);
        }
    }

}
