/*
 * Shows a picture on the left and a fish-eye remapped copy of it on the right, as a Swing applet
 * or as a desktop window. init builds the controls and loads the bundled images. Every button,
 * checkbox or slider change calls setThreshold, then henkan, then repaint. henkan grabs the source
 * pixels and fits the active area to the image's aspect ratio by adjusting the margins dx and dy.
 * It then lets one of henkan0, henkan1 or henkan2 fill the output by inverse mapping, and builds
 * img2 from the result. The panel width and height live in the shared fields w and h, which are
 * set only when a panel paints, so the first transform is run from paint1 rather than from init.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// 魚眼変換(Fish-Eye transformation)

public class FishEye extends JApplet implements Runnable {
	static String version = "[Ver 1.1]";
	/**
	 * main sets this to 0; the default 1 makes init load images from the document base and disable
	 * the last image button.
	 */
	static int appletMode = 1;  // 0:Application, 1:applet
	/**
	 * Taken from the first command-line argument; 1 makes the last image button draw a generated
	 * pattern instead of opening a file chooser.
	 */
	static int param0 = 0;
	FishEye pf = this;
	/**
	 * Lets paint1 run the first transform once, when the panel size is finally known.
	 */
	int startFlag = 0;
	Thread th;
	// ==============================================================
	int w, h;           // 画像(背景)の大きさ
	/**
	 * Minimum margins; henkan widens one of dx or dy so the active area keeps the source aspect
	 * ratio.
	 */
	int dx0 = 5, dy0 = 5;   // 余裕代
	int dx = dx0, dy = dy0;
	Image img = null, img2 = null;

	/**
	 * Must match the lengths of fimg and inam; index 5 (text) and index NIMG-1 (file or pattern)
	 * are special-cased in the listener and the loader.
	 */
	int NIMG = 11;
	Image[] imgS = new Image[NIMG];
	/**
	 * An empty name disables the matching button in init.
	 */
	String[] fimg = { "sunflower.jpg", "crocus.gif",    "guitar.jpg", "girl.jpg",
					  "bigarch.jpg",   "moji",          "grid.gif",   "shiragiku.jpg",
					  "rakkyou.jpg",   "map_world1.jpg","image" };
	String[] inam = { "ひまわり", "クロッカス", "ギター", "少女", 
					  "広島ﾋﾞｯｸﾞｱｰﾁ", "文字入力", "格子パターン", "白菊", 
					  "ﾗｯｷｮｳの花", "世界地図", "画像ﾌｧｲﾙ入力" };
	String[] method = { "等距離射影", "正射影", "方式 I" };
	String curDir = "."; // 初期位置
	/**
	 * thVal0 holds the slider value used by the last transform; henkan returns early when they
	 * match, and listeners set it to -1 to force a rebuild.
	 */
	int thVal = 0, thVal0 = -1;
	int met = 0;             // 変換方法
	int pgw, pgh;            // 原画像の大きさ
	int maxh = 600;          // 読み込み画像の高さの上限値(画面表示上の制限)
	/**
	 * Size of a file read by imageIN before any scaling; 0 hides the size note in the left label.
	 */
	int pgwo = 0, pgho = 0;  // 読み込み画像の大きさ
	/**
	 * Written by each henkan0-2 and used by henkan only when the size checkbox is off.
	 */
	double coef = 1.0;
	Color colR1 = new Color(0xCCccFF), colR2 = new Color(0xCCffCC);
	// ==============================================================
	JPanel p0 = new JPanel();
	JRadioButton[] rb1 = new JRadioButton[NIMG];
	JTextField tfM = new JTextField("散歩道");
	JRadioButton[] rb2 = new JRadioButton[3];
	JLabel lab01 = new JLabel("魚眼係数：50", SwingConstants.RIGHT);
	/**
	 * Range 0 to 100, starting at 60; lab01 shows 50 until setThreshold runs at the end of init.
	 */
	JSlider slTh = new JSlider(JSlider.HORIZONTAL, 0, 100, 60);
	JCheckBox chk1 = new JCheckBox("サイズ維持", true);
	JPanel p1 = new JPanel();   // for image
	JPanel p11 = new JPanel(),  p12 = new JPanel();
	JPanel p11c = new JPanel(), p12c = new JPanel();
	JLabel lab11 = new JLabel("通常の画像", SwingConstants.CENTER);
	JLabel lab12 = new JLabel("魚眼画像",   SwingConstants.CENTER);

	DecimalFormat df3 = new DecimalFormat("0.000");
	Border border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
	Border border2 = BorderFactory.createLineBorder(Color.ORANGE, 1);

	// ==============================================================
	public static void main(String[] ss) {
		appletMode = 0;
		if (ss.length > 0) param0 = Integer.parseInt(ss[0]);

		JFrame jfrm = new JFrame("魚眼画像変換 " + version);  // JFrame
		// The constructor with an argument calls init itself, because no applet host will do it
		// here.
		jfrm.getContentPane().add(new FishEye("Win"));
		jfrm.setSize(700, 450);
		jfrm.setVisible(true);
		jfrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * An applet host calls init on its own after this constructor.
	 */
	public FishEye() { }  // for applet

	public FishEye(String wx) { init(); }

	// ==============================================================
	@Override
		public void init() {
			// Without a file chooser in an applet, the last entry becomes the pattern, and its
			// blank file name disables that button.
			if (appletMode == 1) {
				param0 = 1;   // パラメータが無い場合
				inam[NIMG-1] = "pattern";
				fimg[NIMG-1] = "";
			}
			if (param0 == 1) inam[NIMG-1] = "pattern";

			Container conPane = getContentPane();
			conPane.setLayout(new BorderLayout());
			// The 3x6 grid holds 11 image buttons, the text field, 3 method buttons, the label,
			// the slider and the checkbox: 18 cells.
			p0.setLayout(new GridLayout(3, 6));
			p0.setBorder(border2);

			// ラジオボタン1
			ButtonGroup bg = new ButtonGroup();
			for (int i = 0; i < NIMG; i++) {
				rb1[i] = new JRadioButton(inam[i]);
				rb1[i].setBackground(colR1);
				bg.add(rb1[i]);
				p0.add(rb1[i]); 
			}	
			p0.add(tfM);
			tfM.setForeground(Color.BLUE);
			rb1[5].setBorder(border1);

			// ラジオボタン2
			ButtonGroup bg2 = new ButtonGroup();
			for (int i = 0; i < 3; i++) {
				rb2[i] = new JRadioButton(method[i]);
				rb2[i].setBackground(colR2);
				bg2.add(rb2[i]);
				p0.add(rb2[i]); 
			}	
			p0.add(lab01);
			p0.add(slTh);
			p0.add(chk1);
			// 初期値の設定
			rb1[4].setSelected(true);
			rb2[0].setSelected(true);

			// イメージの表示(JCanvasは不可)
			conPane.add(p0, "North");
			p1.setLayout(new GridLayout(1,2));
			// 左ペイン(p11)
			p11.setLayout(new BorderLayout());
			p11.setBorder(border2);
			p11.add(lab11, "North");
			lab11.setBorder(border1);
			// Both panel paints write the shared w and h, so whichever painted last sets the size
			// that henkan and the image builders use.
			p11c = new JPanel() {
				@Override
					public void paint(Graphics g) {
					super.paint(g); w = getWidth(); h = getHeight(); paint1(g);
					}
			};
			p11.add(p11c);
			p1.add(p11);
			// 右ペイン(p12) 
			p12.setLayout(new BorderLayout());
			p12.setBorder(border2);
			p12.add(lab12, "North");
			lab12.setBorder(border1);
			p12c = new JPanel() {
				@Override
					public void paint(Graphics g) {
					super.paint(g); w = getWidth(); h = getHeight(); paint2(g);
					}
			};
			// Each wheel notch moves the slider by 5, clamped to its range; setValue then fires
			// the change listener, which rebuilds the transform.
			p12c.addMouseWheelListener(new MouseWheelListener() {
				@Override
						public void mouseWheelMoved(MouseWheelEvent e) {
							int slidVal = slTh.getValue() + 5 * e.getWheelRotation();
							if (slidVal < slTh.getMinimum()) slidVal = slTh.getMinimum();
							if (slidVal > slTh.getMaximum()) slidVal = slTh.getMaximum();
							slTh.setValue(slidVal);
						}
			});
			p12.add(p12c);
			p1.add(p12);

			conPane.add(p1);

			// ActionListener の追加
			ActionListener ali = new ActionListener() {
				@Override
					public void actionPerformed(ActionEvent e) {
					// Refreshes thVal first, so henkan sees the current slider value whatever the
					// event source.
					setThreshold();   // 閾値の設定
					Object object = e.getSource();
					for (int i = 0; i < NIMG; i++) {
						if (object == rb1[i]) {
							// Cleared so the original-size note appears only for images from
							// imageIN, which sets it again.
							pgwo = 0;  // 読み込み画像のサイズ
							if (i == 5)
								getCharImage();
							else if (i == NIMG-1) {
								if (param0 == 0) imageIN(); else imageCreate();
							}
							else img = imgS[i];
						}
					}
					for (int i = 0; i < 3; i++) {
						if (object == rb2[i]) met = i;
					}
					// The image, method or checkbox may have changed while the slider did not, so
					// the cache in henkan is defeated here.
					thVal0 = -1;
					henkan();
					repaint();
				}
			};
			for (int i = 0; i < NIMG; i++) {
				if (!fimg[i].equals("")) rb1[i].addActionListener(ali);
				else                     rb1[i].setEnabled(false);
			}
			for (int i = 0; i < 3; i++) rb2[i].addActionListener(ali);
			// The checkbox matches no button index, so it only triggers the recompute.
			chk1.addActionListener(ali);

			// ChengeListenerの追加
			ChangeListener cli = new ChangeListener(){
				public void stateChanged(ChangeEvent e){
				if (e.getSource() == slTh) {
					setThreshold();
				}
				// Cheap when the value is unchanged, because henkan returns at its cache check.
				henkan();
				repaint();
				}
			};
			slTh.addChangeListener(cli);
			slTh.setMajorTickSpacing(50);
			slTh.setMinorTickSpacing(20);
			slTh.setPaintLabels(true);
			slTh.setBackground(Color.GRAY);
			// 画像の読み込み
			try {
				// Entries 5 and NIMG-1 are generated at run time, so they are skipped. The try
				// surrounds the whole loop, so one failed read leaves every later image unloaded.
				if (appletMode == 1) {
					for (int i = 0; i < NIMG; i++) { 
						if (!fimg[i].equals("") && i != 5 && i != (NIMG-1)) {
							URL imgURL = new URL(getDocumentBase(), "img/" + fimg[i]);
							imgS[i] = ImageIO.read(imgURL);
						}
					}
				} else {
					for (int i = 0; i < NIMG; i++) { 
						if (!fimg[i].equals("") && i != 5 && i != (NIMG-1)) {
							imgS[i] = ImageIO
								.read(new File("../../img/" + fimg[i]));
						}
					}
				}
			} catch (IOException ex) { ex.printStackTrace(); }
			// 魚眼変換 
			img = imgS[4];
			repaint();
			setToolTip();
			setThreshold();
			// run repaints once after 200 ms, giving a paint after the window has been laid out.
			th = new Thread(pf);
			th.start();
		}

	// ==============================================================
	public void getCharImage() {  // 文字画像の入力
		// Draws the text field's string centred in a new w by h image, scaled to fill the area
		// inside the margins along its limiting side.
		Color colT = new Color(0xCC0000);
		String fName = "Serif";
		int fStyle = Font.PLAIN;
		int fSize = 50;   // フォントサイズ(%)
		String msg = tfM.getText();       // 入力文字列の取得
		int xc = w / 2, yc = h / 2;
		// The string is first measured at 50% of the panel height, then its font is rescaled from
		// that measurement.
		int size1 = fSize * h / 100;
		// 画面サイズに合わせてフォントサイズを自動設定
		FontMetrics fm = getFontMetrics(new Font(fName, fStyle, size1));
		int iH = fm.getAscent(), iD = fm.getDescent();
		int iW1 = fm.stringWidth(msg);
		Font font;
		int w1, h1;
		// Compares the text's width-to-height ratio with that of the area. For example, with w=340
		// and h=400 the area is 330x390, and a wider-than-that string is scaled by 330/iW1 so that
		// w1 becomes 330.
		if (iW1 > (iH + iD) * (w - 2*dx0) / (h - 2*dy0)) {
			font = new Font(fName, fStyle, size1 * (w - 2*dx0) / iW1);
			w1 = iW1 * (w - 2*dx0) / iW1;
			h1 = (iH + iD) * (w - 2*dx0) / iW1;
		} else {
			font = new Font(fName, fStyle, size1 * (h - 2*dy0) / (iH + iD));
			w1 = iW1 * (h - 2*dy0) / (iH + iD);
			h1 = (iH + iD) * (h - 2*dy0) / (iH + iD);
		}
		int xs = xc - w1 / 2;
		// The baseline is set so the scaled text block is vertically centred; the descent comes
		// from the measuring font, not the final one.
		int ys = yc + h1 / 2 - fm.getDescent();
		img = p11c.createImage(w, h);
		Graphics2D g2 = (Graphics2D)img.getGraphics();
		g2.setColor(colT);
		g2.setFont(font);
		g2.drawString(msg, xs, ys);
	}

	// ==============================================================
	// 変換演算
	public void henkan() {
		// Skips all work when the slider value equals the value used for the last transform.
		if (thVal == thVal0) return;   // 閾値に変化が無い場合
		thVal0 = thVal;
		// 原画像の読み込み
		PixelGrabber pg = new PixelGrabber(img, 0, 0, 
				img.getWidth(this), img.getHeight(this), true);
		try { pg.grabPixels(); } catch (InterruptedException e) {}
		// With forceRGB true, the pixels arrive as packed ARGB ints in row-major order.
		int[] pict0 = (int[])pg.getPixels();  // 原画像の取り込み
		pgw = pg.getWidth(); pgh = pg.getHeight();  // 原画像のサイズ

		// Output pixels that no mapping reaches stay 0, which is fully transparent.
		int[] pict1 = new int[w * h];
		// 原画像の縦横比に従い、変換部のサイズを規格化
		dx = dx0;  dy = dy0;
		// Example: w=600, h=400, pgw=pgh=300; since 600>400, dx becomes (600-390)/2 = 105 and dy
		// stays 5, giving a 390x390 active area.
		if (w > (h * pgw / pgh)) 
			dx = (w - (h - 2 * dy) * pgw / pgh) / 2;
		else 
			dy = (h - (w - 2 * dx) * pgh / pgw) / 2;

		// Each method walks the output pixels and looks up a source pixel, so every written pixel
		// gets exactly one sample.
		if (met == 0)       henkan0(pict0, pict1);   // 等距離射影
		else if (met == 1)  henkan1(pict0, pict1);   // 正射影
		else if (met == 2)  henkan2(pict0, pict1);   // 方式 I
		if (!chk1.isSelected()) {  // サイズ維持無し
			// Combines the projection's edge scale with the panel-to-source ratio, capped at 1 so
			// the picture only ever shrinks.
			coef = Math.min(coef * w / pgw, 1.0);
			// Copy first, then clear, so targets that the shrink leaves empty become 0.
			int[] ims = new int[w * h];
			for (int i = 0; i < w; i++) {
				for (int j = 0; j < h; j++) {
					ims[j * w + i] = pict1[j * w + i];
					pict1[j * w + i] = 0;
				}
			}
			for (int i = 0; i < w; i++) {
				for (int j = 0; j < h; j++) {
					// Scatters each pixel toward the centre by coef; when several sources round to
					// the same target, the later one wins.
					int xx = (int) Math.round(w/2 + (i - w/2) * coef);
					int yy = (int) Math.round(h/2 + (j - h/2) * coef); 
					pict1[yy*w+xx] = ims[j*w+i];
				}
			}
		}
		// img2 has the panel size at this moment; paint2 stretches it if the panel is resized,
		// because a resize alone does not rerun henkan.
		img2 = createImage(new MemoryImageSource(w, h, pict1, 0, w));
	}
	
	// 等距離射影
	public void henkan0(int[] pict0, int[] pict1) { // 等距離射影
		// Output radius that the maximum angle maps to: half the shorter side of the active area.
		double dist1 = (h - 2 * dy) / 2;       // 合焦距離(画面サイズ)
		if (w - 2 * dx < h - 2 * dy) dist1 = (w - 2 * dx) / 2;
		double dist0 = pgh / 2;
		// Virtual focal distance in source pixels, shrinking with the cube of the slider: about
		// 10*pgh at 0 and 1e-8*pgh at 100.
		double th = 10 * pgh * Math.pow(1.001 - (double)thVal/slTh.getMaximum(), 3.0);
		// The angle at which the source half-height is seen from distance th.
		double maxA = Math.atan(dist0 / th);   // 最大取り込み角
		for (int j = dy; j < h - dy; j++) {
			for (int i = dx; i < w - dx; i++) {
				double dist = Math.sqrt((i-w/2)*(i-w/2) + (j-h/2)*(j-h/2));
				if (dist == 0) {
					pict1[j * w + i] = pict0[(pgh/2) * pgw + pgw / 2];
				} else {
					// Equidistant projection: the angle grows linearly with the output radius and
					// reaches maxA at dist1.
					double angle = dist * maxA / dist1;  // 入射角
					// angle < 90 度の時のみ計算を行う
					if (!(angle >= Math.PI/2)) {
						// Example: with th=pgh/2, maxA is pi/4, so a pixel at dist1 gives
						// x0=pgh/2, the source's top or bottom edge.
						double x0 = th * Math.tan(angle);
						int x = (int) (pgw / 2 + (i - w / 2) * x0 / dist + 0.5);
						int y = (int) (pgh / 2 + (j - h / 2) * x0 / dist + 0.5);
						// Samples that fall outside the source leave the output pixel at 0.
						if (x >= 0 && x < pgw && y >= 0 && y < pgh) {
							pict1[j * w + i] = pict0[y * pgw + x];
						}
					}
				}
			}
		} 
		// サイズに対する補正
		coef = th * Math.tan(maxA / dist1);
	}

	public void henkan1(int[] pict0, int[] pict1) { // 正射影
		double dist1 = (h - 2 * dy) / 2;       // 合焦距離(画面サイズ)
		if (w - 2 * dx < h - 2 * dy) dist1 = (w - 2 * dx) / 2;
		double dist0 = pgh / 2;
		double th = 10 * pgh * Math.pow(1.001 - (double)thVal/slTh.getMaximum(), 3.0);
		double maxA = Math.atan(dist0 / th);  // 最大取り込み角
		// Orthographic projection: the output radius is proportional to sin(angle), scaled so that
		// sin(angle) equals sin(maxA) at dist1.
		double sm = th * Math.sin(maxA);       // 制限条件 
		for (int j = dy; j < h - dy; j++) {
			for (int i = dx; i < w - dx; i++) {
				double dist = Math.sqrt((i-w/2)*(i-w/2) + (j-h/2)*(j-h/2));
				if (dist == 0) {
					pict1[j * w + i] = pict0[pgh/2 * pgw + pgw / 2];
				} else {
					double st = sm * dist / dist1 / th;
					// Beyond the radius where the sine would exceed 1, asin is undefined, so those
					// pixels stay 0.
					if (!(Math.abs(st) > 1.0)) {
						double angle = Math.asin(st);
						if (!(angle < 0.0)) {
							double x0 = th * Math.tan(angle);
							int x = (int) (pgw / 2 + (i - w / 2) * x0 / dist + 0.5);
							int y = (int) (pgh / 2 + (j - h / 2) * x0 / dist + 0.5);
							if (x >= 0 && x < pgw && y >= 0 && y < pgh) {
								pict1[j*w+i] = pict0[y*pgw+x];
							}
						}
					}
				}
			}
		}
		// サイズに対する補正
		coef = th * Math.tan(Math.asin(sm / dist1 / th));
	}

	public void henkan2(int[] pict0, int[] pict1) { // 方式 I
		double dist1 = (h - 2 * dy) / 2;       // 合焦距離(画面サイズ)
		if (w - 2 * dx < h - 2 * dy) dist1 = (w - 2 * dx) / 2;
		// The output angle atan(dist/dist1) reaches 45 degrees at dist1 and is rescaled linearly
		// to reach maxB there.
		double maxA = Math.PI / 4;               // 最大取り込み角(45度)
		double dist0 = pgh / 2;
		// Example at slider 0: dist1=195, pgw=300, area width 390 gives th=150. With pgh=300,
		// maxB=pi/4 and x0=150*dist/195, the plain image at the left panel's scale.
		double th = dist1 * pgw / (w - 2 * dx) * (1.0 - (double)thVal/slTh.getMaximum());
		double maxB = Math.atan(dist0 / th);       // 最大取り込み角
		for (int j = dy; j < h - dy; j++) {
			for (int i = dx; i < w - dx; i++) {
				double dist = Math.sqrt((i-w/2)*(i-w/2) + (j-h/2)*(j-h/2));
				double angleA = Math.atan(dist / dist1);  // 入射角
				if (dist == 0) {
					pict1[j * w + i] = pict0[pgh/2 * pgw + pgw/2];
				} else {
					double angle = angleA * maxB / maxA;
					// angle < 90 度の時のみ計算を行う
					if (!(angle >= Math.PI/2)) {
						double x0 = th * Math.tan(angle);
						int x = (int) (pgw / 2 + (i - w / 2) * x0 / dist + 0.5);
						int y = (int) (pgh / 2 + (j - h / 2) * x0 / dist + 0.5);
						if (x >= 0 && x < pgw && y >= 0 && y < pgh) {
							pict1[j * w + i] = pict0[y * pgw + x];
						}
					}
				}
			}
		} 
		// サイズに対する補正
		coef = th * Math.tan(Math.atan(1 / dist1) * maxB/maxA);
	}

	// ==============================================================
	public void imageCreate() {  // 格子パタ−ンの作成
		// Resets the margins and draws a test pattern at the current panel size: four fans of
		// lines spaced 5 pixels apart from the edges, plus 25 nested ellipses and rectangles.
		dx = dx0;  dy = dy0;
		img = p11c.createImage(w, h);
		Graphics2D g = (Graphics2D)img.getGraphics();
		g.setColor(Color.GRAY);
		g.drawRect(dx, dy, w-2*dx, h-2*dy);
		g.setPaint(Color.BLUE);
		int gap = 5;  // 格子パターンの間隔
		for (int i = dx; i < w-dx; i+=gap) {
			int y0 = h-dy - (h-2*dy) * (i-dx) / (w-2*dx);
			g.drawLine(i, h-dy, w-dx, y0);
		}
		g.setPaint(Color.RED);
		for (int i = dx; i < w-dx; i+=gap) {
			int y0 = dy + (h-2*dy) * (i-dx) / (w-2*dx);
			g.drawLine(i, dy, w - dx, y0);
		}
		g.setPaint(Color.GREEN);
		for (int i = dy; i < h-dy; i+=gap) {
			int x0 = dx + (w-2*dx) * (i-dy) / (h-2*dy);
			g.drawLine(dx, i, x0, h - dy);
		}
		g.setPaint(Color.GRAY);
		for (int i = dy; i < h-dy; i+=gap) {
			int x0 = w-dx - (w-2*dx) * (i-dy) / (h-2*dy);
			g.drawLine(dx, i, x0, dy);
		}
		int divNo = 25;
		for (int i = 0; i < divNo; i++) {
			// The i-th ring has (25-i)/25 of the half-width and half-height, so the rings shrink
			// evenly toward the centre.
			int wd = (w-2*dx)/2 * (divNo-i) / divNo;
			int hg = (h-2*dy)/2 * (divNo-i) / divNo;
			g.setPaint(new Color(0xCCccCC));
			g.drawOval(w/2-wd, h/2-hg, 2*wd, 2*hg);
			g.setPaint(Color.MAGENTA);
			g.drawRect(w/2-wd, h/2-hg, 2*wd, 2*hg);
		}
	}

	// ==============================================================
	public void imageIN() {  // 画像ファイルの読み込み
		JFileChooser filec = new JFileChooser(curDir);
		int returnval = filec.showOpenDialog(this);   // オープンダイアログ
		File file = filec.getSelectedFile();
		// Cancelling the dialog leaves img unchanged.
		if (returnval == JFileChooser.APPROVE_OPTION && file != null) {
			// Remembered so the next dialog opens in the same folder.
			curDir = file.getParent();
			// Kept so the previous picture returns if the file cannot be read.
			Image img1 = img;  // 読み込めない場合は元の画像のまま
			try {
				img = null;
				Image img0 = ImageIO.read(file);
				// ImageIO.read returns null for formats it cannot decode; this turns that case
				// into the same recovery path.
				if (img0 == null) throw new IOException(file.getName() + ": 画像として読み込めません");
				pgwo = img0.getWidth(this); 
				pgho = img0.getHeight(this);
				System.out.println(file.getName() + ": pgwo=" + pgwo + "  pgho=" + pgho);   
				// Taller images are scaled to maxh rows, and the -1 width keeps their aspect
				// ratio.
				if (pgho <= maxh) img = img0;
				else img = img0.getScaledInstance(-1, maxh, 0);
				img0 = null;
			} catch(IOException ex) { img = img1; ex.printStackTrace(); }
		}
	}

	// ==============================================================
	@Override
		public void paint(Graphics g) { super.paint(g); }

	public void paint1(Graphics g) {
		// The first transform waits for this paint, because w and h are unknown before it.
		if (startFlag == 0) {
			// 画像の作成
			henkan(); startFlag = 1;
		}
		String msg = "";
		if (pgwo > 0) msg = " (orig.size:" + pgwo + "x" + pgho + ")";
		lab11.setText("通常の画像　[ " + pgw + " x " + pgh + " ]" + msg); 
		// 画像の表示(高さ合わせ)
		g.drawImage(img, dx, dy, w-2*dx, h-2*dy, this);
	}

	public void paint2(Graphics g) {
		g.drawImage(img2, 0, 0, w, h, this);
	}

	@Override
		public void run() { 
			// Runs once on the thread started by init.
			try { Thread.sleep(200); } catch(InterruptedException ex) { }
			repaint();
		}

	// ==============================================================
	public void setThreshold() {
		// thVal is what henkan compares with thVal0 and what the projections read.
		thVal = slTh.getValue(); 
		lab01.setText("魚眼係数： " + thVal);
	}

	public void setToolTip() {
		// Every method button's tooltip text is set to the empty string.
		rb2[0].setToolTipText("");
		rb2[1].setToolTipText("");
		rb2[2].setToolTipText("");
	}

}   // ---end of program---
