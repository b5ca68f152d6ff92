/*
 * Tests FishEye by driving its real Swing window: each test starts the program through main or
 * init, waits for the first transformed image img2, then clicks buttons, moves the slider, sends
 * wheel events or uses the file chooser, and checks fields, labels and pixels. All reads and
 * changes of the UI go through edt, which runs a Callable on the event dispatch thread and hands
 * back its result, while waitFor polls a condition there. The static fields param0 and appletMode
 * are set before a start, and every window is disposed after each test.
 */
import static org.junit.Assert.*;

import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Runs in target/classes (see pom.xml), where the program finds ../../img/ as when started.
public class FishEyeTest {
	/**
	 * RGB without alpha; count matches it against the low 24 bits of each pixel.
	 */
	static final int RED = 0xCC0000;

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@After
	public void closeWindows() {
		for (Window win : Window.getWindows()) win.dispose();
	}

	/**
	 * invokeAndWait runs the FutureTask on the event thread, and get then returns its value or
	 * rethrows its exception wrapped in an ExecutionException.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls at most 100 times, 100 ms apart, so about 10 s, inside the 30 s rule; the last
		// assertTrue fails the test if the condition is still false.
		for (int n = 0; n < 100 && !edt(c); n++) Thread.sleep(100);
		assertTrue(edt(c));
	}

	// Starts the application through main and waits for its first transform.
	static FishEye start(String... args) throws Exception {
		// Static, so it is reset here in case an earlier test left another value.
		FishEye.param0 = 0;
		FishEye.main(args);
		// The newest frame is taken to be the one main just opened.
		Frame frame = Frame.getFrames()[Frame.getFrames().length - 1];
		assertEquals("魚眼画像変換 [Ver 1.1]", frame.getTitle());
		FishEye fe = (FishEye) ((JFrame) frame).getContentPane().getComponent(0);
		waitFor(() -> fe.img2 != null);
		return fe;
	}

	static int[] pixels(Image im) throws InterruptedException {
		PixelGrabber pg = new PixelGrabber(im, 0, 0, -1, -1, true);
		pg.grabPixels();
		return (int[]) pg.getPixels();
	}

	static int count(Image im, int rgb) throws InterruptedException {
		// Pixels with zero alpha are skipped, so 0xFFCC0000 counts for RED but 0x00CC0000 does
		// not.
		return (int) Arrays.stream(pixels(im)).filter(p -> p >>> 24 != 0 && (p & 0xFFFFFF) == rgb).count();
	}

	static void click(AbstractButton b) throws Exception {
		edt(() -> { b.doClick(); return null; });
	}

	static JFileChooser openChooser(FishEye fe) throws Exception {
		// invokeLater, not edt, because the click opens a modal chooser that would block until
		// closed; the loop below then finds the dialog within about 10 s.
		SwingUtilities.invokeLater(() -> fe.rb1[fe.NIMG - 1].doClick());
		for (int n = 0; n < 100; n++, Thread.sleep(100))
			for (Window win : Window.getWindows())
				if (win.isShowing() && win instanceof JDialog)
					return (JFileChooser) ((JDialog) win).getContentPane().getComponent(0);
		throw new AssertionError("no file chooser");
	}

	@Test
	public void startShowsBigArchAndItsTransformAtPanelSize() throws Exception {
		FishEye fe = start();
		assertTrue(fe.rb1[4].isSelected());
		assertSame(fe.imgS[4], fe.img);
		// The transform is drawn at the size of the panel p12c.
		assertEquals(fe.p12c.getWidth(), fe.img2.getWidth(null));
		assertEquals(fe.p12c.getHeight(), fe.img2.getHeight(null));
		waitFor(() -> fe.lab11.getText().contains("[ 400 x 300 ]"));
	}

	@Test
	public void sampleImageChoiceShowsItAndRecomputes() throws Exception {
		FishEye fe = start();
		Image before = fe.img2;
		click(fe.rb1[0]);
		assertSame(fe.imgS[0], fe.img);
		assertNotSame(before, fe.img2);
	}

	@Test
	public void textInputIsDrawnInRedAndTransformed() throws Exception {
		FishEye fe = start();
		// Choice 5 draws the text of tfM in red; with an empty text no red is left.
		click(fe.rb1[5]);
		assertTrue(count(fe.img, RED) > 100);
		assertTrue(count(fe.img2, RED) > 100);
		edt(() -> { fe.tfM.setText(""); return null; });
		click(fe.rb1[5]);
		assertEquals(0, count(fe.img, RED));
	}

	@Test
	public void tallImageFileIsScaledTo600AndCancelOrUnreadableFileKeepsIt() throws Exception {
		File file = File.createTempFile("tall", ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(200, 800, BufferedImage.TYPE_INT_RGB), "png", file);
		FishEye fe = start();
		JFileChooser fc = openChooser(fe);
		edt(() -> { fc.setSelectedFile(file); fc.approveSelection(); return null; });
		waitFor(() -> fe.lab11.getText().contains("(orig.size:200x800)"));
		// The 200x800 file is scaled to a height of 600 with the same aspect: 200 * 600 / 800 =
		// 150.
		assertEquals(150, fe.pgw);
		assertEquals(600, fe.pgh);
		Image loaded = fe.img;
		JFileChooser fc2 = openChooser(fe);
		edt(() -> { fc2.cancelSelection(); return null; });
		assertSame(loaded, edt(() -> fe.img));
		File text = File.createTempFile("text", ".txt");
		text.deleteOnExit();
		JFileChooser fc3 = openChooser(fe);
		// A text file is not a readable image, so the loaded image stays.
		edt(() -> { fc3.setSelectedFile(text); fc3.approveSelection(); return null; });
		assertSame(loaded, edt(() -> fe.img));
	}

	@Test
	public void patternGivesGridAndItsTransform() throws Exception {
		// With argument "1" the last choice is the pattern instead of a file chooser.
		FishEye fe = start("1");
		assertEquals("pattern", fe.rb1[fe.NIMG - 1].getText());
		click(fe.rb1[fe.NIMG - 1]);
		assertTrue(count(fe.img, 0x0000FF) > 100);
		assertTrue(count(fe.img2, 0x0000FF) > 100);
	}

	@Test
	public void eachProjectionGivesItsOwnTransform() throws Exception {
		FishEye fe = start();
		click(fe.rb1[5]);
		int[][] out = new int[3][];
		for (int m : new int[] { 1, 2, 0 }) {
			click(fe.rb2[m]);
			assertEquals(m, fe.met);
			// Output is stored by the index of the chosen projection, read back as met.
			out[m] = pixels(fe.img2);
		}
		assertFalse(Arrays.equals(out[0], out[1]));
		assertFalse(Arrays.equals(out[1], out[2]));
		assertFalse(Arrays.equals(out[0], out[2]));
	}

	@Test
	public void sliderAndWheelSetTheCoefficient() throws Exception {
		FishEye fe = start();
		click(fe.rb1[5]);
		int[] before = pixels(fe.img2);
		edt(() -> { fe.slTh.setValue(30); return null; });
		assertEquals("魚眼係数： 30", fe.lab01.getText());
		assertFalse(Arrays.equals(before, pixels(fe.img2)));
		// Each row holds the starting slider value, the wheel rotation and the expected value: one
		// notch changes it by 5 and stops at 100 or 0, so 98 + 5 gives 100 and 2 - 5 gives 0.
		int[][] steps = { { 30, 1, 35 }, { 30, -1, 25 }, { 98, 1, 100 }, { 2, -1, 0 } };
		for (int[] s : steps) {
			edt(() -> {
				fe.slTh.setValue(s[0]);
				fe.p12c.dispatchEvent(new MouseWheelEvent(fe.p12c, MouseWheelEvent.MOUSE_WHEEL,
						0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, s[1]));
				return null;
			});
			assertEquals(s[2], fe.slTh.getValue());
		}
	}

	@Test
	public void sizeKeepingOffShrinksTowardTheCentre() throws Exception {
		FishEye fe = start();
		int[] kept = pixels(fe.img2);
		// top is on the centre column two rows below row dy, and centre is the middle pixel of the
		// output.
		int w = fe.w, h = fe.h, top = (fe.dy + 2) * w + w / 2, centre = h / 2 * w + w / 2;
		assertNotEquals(0, kept[top]);
		click(fe.chk1);
		int[] shrunk = pixels(fe.img2);
		assertEquals(0, shrunk[top]);
		assertNotEquals(0, shrunk[centre]);
		// Ticking the box again must give back exactly the first output.
		click(fe.chk1);
		assertArrayEquals(kept, pixels(fe.img2));
	}

	@Test
	public void appletLoadsImagesFromDocumentBaseAndDisablesPattern() throws Exception {
		FishEye.appletMode = 1;
		// Two levels up from target/classes is the project root, where img/ lies.
		URL base = new File("../..").getCanonicalFile().toURI().toURL();
		FishEye fe = edt(() -> new FishEye());
		// The proxy answers every stub call with base, which the applet uses as its document base.
		fe.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (p, m, a) -> base));
		edt(() -> { fe.init(); return null; });
		for (int i = 0; i < fe.NIMG; i++)
			if (i != 5 && i != fe.NIMG - 1) assertEquals(400, fe.imgS[i].getWidth(null));
		assertEquals("pattern", fe.rb1[fe.NIMG - 1].getText());
		assertFalse(fe.rb1[fe.NIMG - 1].isEnabled());
	}

	// Every projection keeps the centre of the source at the centre of the output, keeps
	// right to the right and down below, and leaves the margin outside its area empty.
	@Test
	public void projectionsMapCentreAndAxesAndLeaveMarginEmpty() throws Exception {
		FishEye fe = start();
		edt(() -> {
			int w = fe.w, h = fe.h, pgw = fe.pgw, pgh = fe.pgh;
			int[] src = new int[pgw * pgh];
			// Each source pixel holds its own index, so an output value gives back its source row
			// v / pgw and column v % pgw; with pgw 400, 120200 is row 300, column 200.
			Arrays.setAll(src, k -> k);
			for (int m = 0; m < 3; m++) {
				int[] out = new int[w * h];
				if (m == 0) fe.henkan0(src, out);
				else if (m == 1) fe.henkan1(src, out);
				else fe.henkan2(src, out);
				assertEquals(pgh / 2 * pgw + pgw / 2, out[h / 2 * w + w / 2]);
				int right = out[h / 2 * w + w / 2 + 20], below = out[(h / 2 + 20) * w + w / 2];
				assertEquals(pgh / 2, right / pgw);
				assertTrue(right % pgw > pgw / 2);
				assertEquals(pgw / 2, below % pgw);
				assertTrue(below / pgw > pgh / 2);
				assertEquals(0, out[1]);
			}
			return null;
		});
	}
}
