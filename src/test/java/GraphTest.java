/*
 * Tests the Graph MIDlet by starting it before each test in MicroEmulator's headless host, then
 * fetching the MIDlet, its calendar canvas, its Display and the host's DisplayAccess from the
 * bridge. Key presses and commands go in through DisplayAccess. Each one is followed by an empty
 * task queued with callSerially, so assertions run only after the host has handled the event.
 * Screens are checked by painting into a Graphics subclass that keeps only the text, grouped by y,
 * so each screen becomes a list of text lines. Saved flags are read back by record tag, and a tag
 * never written reads as "-1".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with the in-memory record store, and drives it
 * through the host's own key and command events.
 */
public class GraphTest {

    /**
     * The MIDlet class Graph is loaded through the system class loader, and its record store is
     * kept in memory rather than on disk.
     */
    static final String[] HOST = {"--appclassloader", "system", "--rms", "memory", "Graph"};

    /**
     * These four fields are set by started() and set again after a restart.
     */
    Graph midlet;
    CalendarCanvas canvas;
    Display display;
    DisplayAccess host;

    @Before
    public void start() {
        // started() reads the current MIDlet straight after this, so it relies on main having
        // started the MIDlet before it returns.
        Headless.main(HOST);
        started();
    }

    void started() {
        // This is kept apart from start() so the restart test can rebind the fields to the new
        // MIDlet instance.
        midlet = (Graph) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.calendarCanvas;
        display = Display.getDisplay(midlet);
        host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Runs the code on the host's event thread, after the events already queued there. */
    void onPhone(Runnable code) {
        // The latch counts down only after the code has run on the event thread. A hung or stopped
        // event thread makes the await time out after five seconds and fail the test.
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            code.run();
            done.countDown();
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // An interruption becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    Displayable shown() {
        // The empty task acts as a barrier: every event queued before it has finished before
        // getCurrent is read.
        onPhone(() -> {});
        return display.getCurrent();
    }

    void press(int key) {
        host.keyPressed(key);
        // Waiting here means the key's effect is visible to the next assertion.
        shown();
    }

    void pressGame(int action) {
        // The canvas maps the game action to this device's key code, so the test does not depend
        // on the emulator's key layout.
        press(canvas.getKeyCode(action));
    }

    void command(Command c) {
        // The current displayable is passed as the command's source, and the second wait lets the
        // command's screen change finish.
        host.commandAction(c, shown());
        shown();
    }

    /** Selects "Выход"; the host then has no display for this MIDlet to wait on. */
    void exit() {
        // The canvas handler is called directly inside onPhone instead of through command(), which
        // would wait on the display again afterwards.
        onPhone(() -> canvas.commandAction(CalendarCanvas.exitCommand, canvas));
    }

    /** The four flags in the order of their record tags. */
    String flags() {
        // The leading "" makes this string concatenation, so flags that are all off read "0000".
        return "" + midlet.twelveHourShift + midlet.eightDayCycle + midlet.twelveHourDigits + midlet.showWeekdays;
    }

    String saved(int tag) {
        // Tags 1 to 4 hold the four flags in the order flags() prints them.
        return midlet.settings.readRecord((byte) tag);
    }

    void setDate(int year, int month, int day) {
        // The change runs on the event thread, so it cannot interleave with a paint or key handler
        // reading the same calendar.
        onPhone(() -> midlet.calendar.set(year, month, day, 12, 0, 0));
    }

    void assertDate(int year, int month, int day) {
        Calendar now = midlet.calendar;
        // All three fields are compared as one string, so a failure shows the whole date. The
        // month is Calendar's zero-based value, so February prints as 1.
        assertEquals(year + "-" + month + "-" + day,
            now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH));
    }

    /** The text that a paint draws, one string per line of equal y, red text marked with "!". */
    List<String> drawn(Consumer<Graphics> painter) {
        // Keyed by y, this keeps the lines in the order their first string was drawn, not sorted
        // by y.
        Map<Integer, String> lines = new LinkedHashMap<>();
        // Only text is recorded; colour is tracked just to mark red strings, and fills, lines and
        // fonts are ignored.
        Graphics g = new Graphics() {
            int color;
            public void setColor(int rgb) { color = rgb; }
            public int getColor() { return color; }
            public void setFont(Font font) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void drawString(String text, int x, int y, int anchor) {
                // For example, a red "12" is stored as "12!".
                String mark = text + (color == 0xff1111 ? "!" : "");
                // A second string at the same y is appended after a space, so a row of day numbers
                // becomes one line.
                lines.merge(y, mark, (a, b) -> a + " " + b);
            }
        };
        onPhone(() -> painter.accept(g));
        return new ArrayList<>(lines.values());
    }

    List<String> calendarAt(int year, int month, int day) {
        // The canvas is painted straight into the recorder after the date is set; no repaint is
        // awaited.
        setDate(year, month, day);
        return drawn(g -> canvas.paint(g));
    }

    static void assertStarts(String prefix, String line) {
        assertTrue(line + " should start with " + prefix, line.startsWith(prefix));
    }

    /** The last four lines are the brigades' rows. */
    static void assertBrigades(List<String> lines, String... rows) {
        // Only a prefix of each row is checked, so just the first columns of the strip are pinned.
        for (int i = 0; i < 4; i++) assertStarts(rows[i], lines.get(lines.size() - 4 + i));
    }

    void openCalendar() {
        // Any key leaves the about screen. '5' is also the key that must not move the date in the
        // navigation test.
        press('5');
        assertSame(canvas, shown());
    }

    // The jobs, one test each.

    @Test
    public void startReadsMissingFlagsAsZeroAndShowsAbout() {
        // Nothing has been saved yet, so each flag is read from a missing record as 0.
        assertEquals("0000", flags());
        assertSame(midlet.aboutCanvas, shown());
    }

    @Test
    public void aboutShowsTitleAndVersionAndAnyKeyOpensCalendar() {
        List<String> lines = drawn(g -> midlet.aboutCanvas.paint(g));
        assertEquals("График работы", lines.get(0));
        assertEquals("v 0.1.3", lines.get(1));
        openCalendar();
    }

    @Test
    public void calendarShowsEightHourShiftsFromItsDate() {
        // The 12th of December 2026 is a Saturday, which is why 12 and 13 are red. The result is
        // year, month, day numbers and four brigade rows: 7 lines.
        List<String> lines = calendarAt(2026, Calendar.DECEMBER, 12);
        assertEquals("2026", lines.get(0));
        assertEquals("декабрь", lines.get(1));
        assertStarts("12! 13! 14 15 16 17 18 19! 20! 21", lines.get(2));
        assertEquals(7, lines.size());
        // In each column, shifts 1, 2 and 3 and one day off "•" appear once each. The first
        // column, for example, reads 3, 2, 1, •.
        assertBrigades(lines, "3 • • 1 1 1 1 • 2 2", "2 2 2 2 • 3 3 3 3 •", "1 1 1 • 2 2 2 2 • 3",
            "• 3 3 3 3 • • 1 1 1");
    }

    @Test
    public void key9SwitchesToTwelveHourFourDayScheduleAndSavesIt() {
        openCalendar();
        press('9');
        assertEquals("1", saved(1));
        assertBrigades(calendarAt(2026, Calendar.DECEMBER, 12), "• • Д Н • • Д Н", "Д Н • • Д Н • •",
            "• Д Н • • Д Н •", "Н • • Д Н • • Д");
        // A second press toggles the mode back and saves "0".
        press('9');
        assertEquals("0", saved(1));
        assertEquals(0, midlet.twelveHourShift);
    }

    @Test
    public void key7SwitchesTwelveHourScheduleToEightDayCycleAndSavesIt() {
        openCalendar();
        // '7' only takes effect once '9' has turned on twelve-hour shifts.
        press('9');
        press('7');
        assertEquals("1", saved(2));
        assertBrigades(calendarAt(2026, Calendar.DECEMBER, 12), "• • • Д Д • Н Н", "Д • Н Н • • • Д",
            "Н Н • • • Д Д •", "• Д Д • Н Н • •");
        press('7');
        assertEquals("0", saved(2));
    }

    @Test
    public void key1SwitchesTwelveHourMarksToDigitsAndSavesIt() {
        openCalendar();
        press('9');
        press('1');
        assertEquals("1", saved(3));
        // With digits on, the day and night marks are drawn as 2 and 1.
        assertBrigades(calendarAt(2026, Calendar.DECEMBER, 12), "• • 2 1", "2 1 • •", "• 2 1 •", "1 • • 2");
        press('1');
        assertEquals("0", saved(3));
    }

    @Test
    public void key0ShowsWeekdayRowAndSavesIt() {
        openCalendar();
        press('0');
        assertEquals("1", saved(4));
        List<String> lines = calendarAt(2026, Calendar.DECEMBER, 12);
        assertStarts("Сб! Вс! Пн Вт Ср Чт Пт Сб! Вс!", lines.get(3));
        press('0');
        assertEquals("0", saved(4));
        // Turning weekdays off drops the extra row, so the count is back to 7.
        assertEquals(7, calendarAt(2026, Calendar.DECEMBER, 12).size());
    }

    @Test
    public void gameActionsMoveTheStripAndOtherKeysDoNot() {
        openCalendar();
        // Here calendarAt only sets the start date. DOWN adds January's 31 days, so 10 January
        // becomes 10 February. LEFT goes back 7 days to 3 February, and two RIGHT presses go
        // forward 14 days to 17 February.
        calendarAt(2027, Calendar.JANUARY, 10);
        pressGame(Canvas.DOWN);
        assertDate(2027, Calendar.FEBRUARY, 10);
        pressGame(Canvas.LEFT);
        assertDate(2027, Calendar.FEBRUARY, 3);
        pressGame(Canvas.RIGHT);
        pressGame(Canvas.RIGHT);
        assertDate(2027, Calendar.FEBRUARY, 17);
        press('5');
        assertDate(2027, Calendar.FEBRUARY, 17);
    }

    @Test
    public void descriptionCommandShowsFormAndOkReturns() {
        openCalendar();
        command(CalendarCanvas.descriptionCommand);
        assertSame(midlet.form, shown());
        command(Graph.okCommand);
        assertSame(canvas, shown());
    }

    @Test
    public void authorCommandShowsAboutAndAnyKeyReturns() {
        openCalendar();
        command(CalendarCanvas.authorCommand);
        assertSame(midlet.aboutCanvas, shown());
        openCalendar();
    }

    @Test
    public void exitCommandEndsTheMidlet() {
        openCalendar();
        exit();
        // Exiting clears the canvas field, and the bridge no longer reports this instance as
        // current.
        assertNull(midlet.calendarCanvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void restartShowsTheModesLastChosen() {
        openCalendar();
        // The four keys turn on all four flags: twelve-hour, eight-day cycle, digits, then
        // weekdays.
        for (char key : "9710".toCharArray()) press(key);
        exit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
        assertEquals("1111", flags());
        openCalendar();
        assertBrigades(calendarAt(2026, Calendar.DECEMBER, 12), "• • • 2 2", "2 • 1 1 •", "1 1 • • •", "• 2 2 • 1");
    }

    // The rules that the jobs rest on.

    @Test
    public void everyDayHasOneBrigadeOnEachShift() {
        openCalendar();
        // Modes pile up: first the eight-hour schedule, then '9' for twelve-hour, then '7' for the
        // eight-day cycle on top of it.
        String[] modes = {"", "9", "7"};
        String[] shifts = {"123•", "ДН••", "ДН••"};
        for (int mode = 0; mode < modes.length; mode++) {
            for (char key : modes[mode].toCharArray()) press(key);
            for (int day : new int[] {1, 12}) {
                List<String> lines = calendarAt(2026, Calendar.DECEMBER, day);
                List<String[]> rows = new ArrayList<>();
                // Each cell's first character is used, which also drops any "!" red mark.
                for (int row = lines.size() - 4; row < lines.size(); row++) rows.add(lines.get(row).split(" "));
                for (int column = 0; column < rows.get(0).length; column++) {
                    char[] marks = new char[4];
                    for (int row = 0; row < 4; row++) marks[row] = rows.get(row)[column].charAt(0);
                    // After sorting, digits and the letters Д and Н come before "•". Each column
                    // must therefore read "123•" or "ДН••".
                    Arrays.sort(marks);
                    assertEquals("mode " + modes[mode] + " day " + (day + column), shifts[mode], new String(marks));
                }
            }
        }
    }

    @Test
    public void headerFollowsMonthAndYearEnds() {
        List<String> lines = calendarAt(2027, Calendar.APRIL, 28);
        assertEquals("2027", lines.get(0));
        assertEquals("апрель май", lines.get(1));
        assertStarts("28 29 30 1! 2! 3 4", lines.get(2));
        lines = calendarAt(2026, Calendar.DECEMBER, 30);
        assertEquals("2026 2027", lines.get(0));
        assertEquals("декабрь январь", lines.get(1));
        // 2024 and 2000 are leap years; 2023 is not, and 2100 is not either, being a century year
        // not divisible by 400. Red marks are stripped before comparing.
        int[] years = {2024, 2023, 2100, 2000};
        String[] februaryEnds = {"27 28 29 1", "27 28 1 2", "27 28 1 2", "27 28 29 1"};
        for (int i = 0; i < years.length; i++) {
            lines = calendarAt(years[i], Calendar.FEBRUARY, 27);
            assertStarts(februaryEnds[i], lines.get(2).replace("!", ""));
        }
    }

    @Test
    public void upAndDownMoveByTheLengthOfTheMonth() {
        openCalendar();
        calendarAt(2024, Calendar.JANUARY, 15);
        pressGame(Canvas.UP);
        assertDate(2023, Calendar.DECEMBER, 15);
        // UP subtracts the previous month's length: 31 March minus February 2024's 29 days lands
        // on 2 March.
        calendarAt(2024, Calendar.MARCH, 31);
        pressGame(Canvas.UP);
        assertDate(2024, Calendar.MARCH, 2);
        calendarAt(2023, Calendar.FEBRUARY, 15);
        pressGame(Canvas.DOWN);
        assertDate(2023, Calendar.MARCH, 15);
    }

    @Test
    public void key7DoesNothingInTheEightHourSchedule() {
        openCalendar();
        press('7');
        assertEquals(0, midlet.eightDayCycle);
        // The key is ignored, so nothing is written and tag 2 still reads as missing.
        assertEquals("-1", saved(2));
    }

    @Test
    public void settingStoreKeepsOneRecordPerTag() throws Exception {
        // Tag 5 is not used by any flag, so it starts missing.
        assertEquals("-1", saved(5));
        midlet.settings.writeRecord((byte) 5, "ab");
        midlet.settings.writeRecord((byte) 5, "c");
        assertEquals("c", saved(5));
        // Opening by name with create set to false fails if the store does not exist. A count of 1
        // shows the second write replaced the record instead of adding one.
        RecordStore store = RecordStore.openRecordStore("seting", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
