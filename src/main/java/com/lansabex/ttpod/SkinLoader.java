/*
 * Builds skin panels from a GB2312-encoded theme XML file in two passes. loadTheme maps each
 * Bitmap ID to a file path in a static table and records the theme path in ConfigStore.skinPath.
 * getPanels reopens ConfigStore.skinPath, picks one View by rotation, and turns each enabled,
 * visible Panel into a MenuScreen with one overlay per recognised child tag. Attribute strings are
 * split on "|" and decoded into ItemSpec fields by the parse helpers. Bitmap IDs resolve only
 * through the table that loadTheme fills, so loadTheme must succeed before getPanels or every
 * bitmap comes out null. applyPanelToWidget later copies an ItemSpec onto a Component.
 */
package com.lansabex.ttpod;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;

import unnamed.Component;
import unnamed.Gb2312Reader;
import unnamed.ImageUtils;
import unnamed.Rect;
import unnamed.StringUtil;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 第1部：加载皮肤配置文件，将其中的描述信息还原为面板中的组件。<br>
 * 第2部：根据组件信息创建面板。
 */
public class SkinLoader {
	/**
	 * 存储Theme中配置的图片列表信息
	 */
	private static Hashtable bitmapPaths = new Hashtable();

	/**
	 * 标记XML配置文件是否解析完成
	 */
	private static boolean loaded = false;

	/**
	 * Splits one attribute into fields: the first is a bitmap ID or a comma list of colors, and
	 * later fields hold a crop rectangle, an alpha or transparency value, or a fit flag, e.g.
	 * "bg|0,0,20,20|128".
	 */
	private String separator = "|";

	/**
	 * Class used to resolve "resource:" paths; openStream fills it on first use and reuses it
	 * afterwards.
	 */
	private static Class resourceClass;

	/**
	 * 读取皮肤配置文件
	 * 
	 * @param filename
	 *            配置文件名
	 * @return true 读取成功
	 */
	public static boolean loadTheme(String filename) {
		// A null name returns false and leaves both the bitmap table and the loaded flag as they
		// were.
		if (filename == null)
			return false;

		Gb2312Reader reader = null;
		try {
			InputStream is = openStream(filename);
			reader = new Gb2312Reader(is);
			KXmlParser parser = new KXmlParser();
			parser.setInput(reader);
			parser.next();
			// A document whose first event is not a Theme start tag makes require throw, so the
			// load fails before the old mappings are cleared.
			parser.require(XmlPullParser.START_TAG, null, "Theme"); //$NON-NLS-1$
			// Cleared only after the root has been validated, so a file with the wrong root keeps
			// the previous theme's bitmaps.
			bitmapPaths.clear();
			// Bitmap tags are read in place; any other start tag is skipped with its whole
			// subtree, and skip ignores non-start events, so only top-level Bitmap entries are
			// collected.
			while (true) {
				if (parser.next() == XmlPullParser.END_TAG) {
					if ("Theme".equals(parser.getName())) //$NON-NLS-1$
						break;
				}
				if ("Bitmap".equals(parser.getName())) { //$NON-NLS-1$
					String id = parser.getAttributeValue(null, "ID"); //$NON-NLS-1$
					String file = parser.getAttributeValue(null, "File"); //$NON-NLS-1$
					if (id != null && file != null) {
						if (file.startsWith("/")) //$NON-NLS-1$
							file = filename.substring(0, filename.lastIndexOf('/')) + file;
						// A repeated ID replaces the earlier entry.
						bitmapPaths.put(id, file);
					}
				} else // 别的东西先不解析
					skip(parser);
			}
			// Set only after the Theme end tag has been reached, so a truncated or malformed file
			// never counts as loaded.
			loaded = true;
			// The path is stored before saving, since getPanels later reopens the theme from
			// ConfigStore.skinPath. A failure to save is ignored and the load still counts as
			// a success.
			ConfigStore.skinPath = filename;
			try {
				ConfigStore.openStore();
				ConfigStore.saveSkinPath();
				ConfigStore.closeStore();
			} catch (Exception e) {
			}
		} catch (Exception ex) {
			// On failure the table keeps whatever entries were added before the exception, and
			// loaded becomes false.
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			loaded = false;
		}
		try {
			reader.close();
		} catch (Exception e) {
		}
		// Returns the static flag, which this call has just set on every path past the null check.
		return loaded;
	}

	/**
	 * 以配置文件为模板为生成每个子面板编辑各类组件。<br>
	 * 解析 Theme -&gt; View -&gt; Panel
	 * 
	 * @param rotation
	 *            小于 4 时解析 Transform 为 0 的 View，否则解析 Transform 为 1 的 View
	 */
	public final MenuScreen[] getPanels(int rotation) {
		// Stays null when parsing throws, so callers receive null rather than an empty array.
		MenuScreen screens[] = null;
		Vector vPanels = new Vector(4);
		// Created outside the try, so an exception from building the reader reaches the caller
		// instead of being printed.
		Gb2312Reader gb2312Reader = new Gb2312Reader(openStream(ConfigStore.skinPath));
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(gb2312Reader);
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "Theme"); //$NON-NLS-1$
			// Rotations below 4 choose the View with Transform 0; all others choose Transform 1.
			// A missing Transform counts as 0.
			int mark = rotation < 4 ? 0 : 1;
			String attr;
			while (true) {
				int next = parser.next();
				if (next == XmlPullParser.END_TAG) {
					if ("Theme".equals(parser.getName())) //$NON-NLS-1$
						break;
				}
				if ("View".equals(parser.getName())) {
					attr = parser.getAttributeValue(null, "Transform");
					// A missing or non-numeric Transform becomes 0 through parseInt's default.
					int transform = parseInt(attr, 0);
					if (mark == transform) {
						// parseViewGroup consumes events up to the View end tag; the loop then
						// stops, and any later Views are never read.
						parseViewGroup(parser, vPanels);
						// 只解析第一个匹配的View
						break;
					} else
						skip(parser);
				} else
					skip(parser);
			}
			System.out.println("SKIN LOAD OVER");
			screens = new MenuScreen[vPanels.size()];
			// Panels keep the order in which they appear in the file.
			vPanels.copyInto(screens);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			// The reader is closed whether parsing finished or failed.
			try {
				gb2312Reader.close();
			} catch (Exception e) {
			}
		}
		return screens;
	}

	/**
	 * 解析View视图面板中各类组件。<br>
	 * 解析 Panel 为模板生成的单个子面板内各类组件
	 * 
	 * @param parser
	 * @param vPanels
	 */
	private void parseViewGroup(XmlPullParser parser, Vector vPanels) throws Exception {
		// Runs until the View end tag; each Panel start tag yields at most one MenuScreen, and
		// other tags are skipped whole.
		while (true) {
			int next = parser.next();
			if (next == XmlPullParser.END_TAG) {
				if ("View".equals(parser.getName())) //$NON-NLS-1$
					break;
			}
			if ("Panel".equals(parser.getName())) { //$NON-NLS-1$
				// 面板名称 ID
				String id = parser.getAttributeValue(null, "ID");
				// Unless PlayerController.equalizerSupported is set, the panel whose ID equals
				// TAB_NAMES[3] is skipped with all its children.
				if (PlayerController.equalizerSupported || !PlayerController.TAB_NAMES[3].equals(id)) {
					MenuScreen panel;
					// 取得当前面板的可视信息
					ItemSpec panelSpec = new ItemSpec();
					// Runs while the parser is still on the Panel start tag, so the panel's own
					// attributes fill panelSpec.
					readPanelAttributes(panelSpec, parser);
					// 面板是否启用 或 显示
					if (panelSpec.visible[0] && panelSpec.visible[1]) {
						System.out.println(id);
						panel = new MenuScreen(id);
						panel.setStyle(panelSpec);
						// "Panel"行后[开始]
						while (true) {
							// "/Panel"行[结束]
							if (parser.next() == XmlPullParser.END_TAG && "Panel".equals(parser.getName())) //$NON-NLS-1$
								break;
							// Panel内各可视化组件或控件
							if (parser.getEventType() != XmlPullParser.START_TAG)
								continue;
							String componentId = parser.getName();
							// Every child tag first gets the shared attributes (Name, Rect,
							// Background, Foreground, Border, Shadow, Enable, Visible, Font)
							// before its type-specific arrays are set.
							ItemSpec spec = new ItemSpec();
							readPanelAttributes(spec, parser);
							// 键
							if ("Button".equals(componentId)) {
								// Button: params hold StateMount (default 1) and CurrentState
								// (default 0), options hold Pressed (default true), and the only
								// sprite comes from the Button attribute.
								ToggleItem button = new ToggleItem(parser.getAttributeValue(null, "ID"), null);
								spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "StateMount"), 1),
										parseInt(parser.getAttributeValue(null, "CurrentState"), 0)
								};
								spec.options = new boolean[] {
									parseBoolean(parser.getAttributeValue(null, "Pressed"), true)
								};
								spec.sprites = new ImageSpec[] {
									parseBitmap(
											StringUtil.split(parser.getAttributeValue(null, "Button"), separator),
											null)
								};
								button.setSpec(spec);
								panel.addOverlay(button);
								// Registers the overlay under its description so the panel can
								// find it by that key; overlays with no description are added but
								// not registered.
								if (button.getDescription() != null)
									panel.setProperty(button.getDescription(), button);
								continue;
							}
							// 文本
							if ("Text".equals(componentId)) {
								// Text: params are Style 0, ScrollDelay 30, ScrollStep 1 and Align
								// 0 unless given; FontShadow colors default to 0xFF000000.
								MarqueeText mt = new MarqueeText(parser.getAttributeValue(null, "ID"), null);
								spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "Style"), 0),
										parseInt(parser.getAttributeValue(null, "ScrollDelay"), 30),
										parseInt(parser.getAttributeValue(null, "ScrollStep"), 1),
										parseInt(parser.getAttributeValue(null, "Align"), 0)
								};
								spec.sprites = new ImageSpec[] {
									parseBitmap(
											StringUtil.split(parser.getAttributeValue(null, "DigitalBitmap"),
													separator),
											null)
								};
								spec.colors = new int[][] {
									parseColors(
											StringUtil.split(parser.getAttributeValue(null, "FontShadow"), separator),
											0xFF000000, 0xFF000000, 0, 256)
								};
								mt.setSpec(spec);
								panel.addOverlay(mt);
								if (mt.getDescription() != null)
									panel.setProperty(mt.getDescription(), mt);
								continue;
							}
							// 图标
							if ("Icon".equals(componentId)) {
								// Icon: params are CurrentIcon (default 0) then IconMount (default
								// 1).
								FrameItem imageIcon = new FrameItem(parser.getAttributeValue(null, "ID"));
								spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "CurrentIcon"), 0),
										parseInt(parser.getAttributeValue(null, "IconMount"), 1)
								};
								spec.sprites = new ImageSpec[] {
									parseBitmap(
											StringUtil.split(parser.getAttributeValue(null, "Icon"), separator),
											null)
								};
								imageIcon.setSpec(spec);
								panel.addOverlay(imageIcon);
								if (imageIcon.getDescription() != null)
									panel.setProperty(imageIcon.getDescription(), imageIcon);
								continue;
							}
							// 滑条
							if ("Slide".equals(componentId)) {
								SliderBar slider = new SliderBar(parser.getAttributeValue(null, "ID"));
								spec.params = new int[] {
									parseInt(parser.getAttributeValue(null, "Style"), 0)
								};
								// The Slide and Handle strings are each decoded twice, once as a
								// bitmap ID and once as colors, e.g. Slide="track|128" looks up
								// bitmap "track" and, since "track" is not a number, yields color
								// 0xFFFFFF with alpha 128 merged as 0x80FFFFFF.
								spec.sprites = new ImageSpec[] {
										parseBitmap(
												StringUtil.split(parser.getAttributeValue(null, "Slide"), separator),
												null),
										parseBitmap(
												StringUtil.split(parser.getAttributeValue(null, "Handle"), separator),
												null)
								};
								spec.colors = new int[][] {
										parseColors(
												StringUtil.split(parser.getAttributeValue(null, "Slide"), separator),
												0xFFFFFF, 0xFFFFFF, 0, 256),
										parseColors(
												StringUtil.split(parser.getAttributeValue(null, "Handle"), separator),
												0xFFFFFF, 0xFFFFFF, 0, 256)
								};
								slider.setSpec(spec);
								panel.addOverlay(slider);
								if (slider.getDescription() != null)
									panel.setProperty(slider.getDescription(), slider);
								continue;
							}
							// 菜单
							if ("Menu".equals(componentId)) {
								// Menu creates no overlay; its list-style spec goes to the panel
								// as the command style, and bounds[0] is cleared only after that
								// call has received the spec.
								readListBoxAttributes(spec, parser);
								panel.setCommandStyle(spec);
								spec.bounds[0] = null;
								continue;
							}
							// 菜单条
							if ("MenuBar".equals(componentId)) {
								panel.setMenuBarStyle(spec);
								continue;
							}
							// 列表框
							if ("ListBox".equals(componentId)) {
								// ListBox: the four list sprites from readListBoxAttributes move
								// into a five-slot array, and slot 4 holds the Icon bitmap.
								PlaylistBrowser lb = new PlaylistBrowser(parser.getAttributeValue(null, "ID"));
								readListBoxAttributes(spec, parser);
								ImageSpec ib[] = spec.sprites;
								spec.sprites = new ImageSpec[5];
								if (ib != null)
									System.arraycopy(ib, 0,
											spec.sprites, 0, Math.min(ib.length, 4));
								spec.sprites[4] = parseBitmap(
										StringUtil.split(parser.getAttributeValue(null, "Icon"), separator),
										null);
								lb.setSpec(spec);
								panel.addOverlay(lb);
								panel.selectOverlay(lb);
								if (lb.getDescription() != null)
									panel.setProperty(lb.getDescription(), lb);
								continue;
							}
							// 动画
							if ("Animation".equals(componentId)) {
								// Animation: params are CurrentFrame 0, FrameMount 1 and FrameRate
								// 5 unless given, and options hold Repeat (default true).
								FrameAnimation imageAni = new FrameAnimation(parser.getAttributeValue(null, "ID"));
								spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "CurrentFrame"), 0),
										parseInt(parser.getAttributeValue(null, "FrameMount"), 1),
										parseInt(parser.getAttributeValue(null, "FrameRate"), 5)
								};
								spec.options = new boolean[] {
									parseBoolean(parser.getAttributeValue(null, "Repeat"), true)
								};
								spec.sprites = new ImageSpec[] {
									parseBitmap(
											StringUtil.split(parser.getAttributeValue(null, "Animation"), separator),
											null)
								};
								imageAni.setSpec(spec);
								panel.addOverlay(imageAni);
								if (imageAni.getDescription() != null)
									panel.setProperty(imageAni.getDescription(), imageAni);
								continue;
							}
							// 对话框
							if ("Dialog".equals(componentId)) {
								// Dialog creates no overlay; TitleFont and CommandFont are font
								// codes in the decodeFont layout, and both color sets default to
								// 0.
								spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "TitleFont"), 0),
										parseInt(parser.getAttributeValue(null, "CommandFont"), 0)
								};
								spec.colors = new int[][] {
										parseColors(
												StringUtil.split(parser.getAttributeValue(null, "Title"), separator),
												0, 0, 0, 256),
										parseColors(
												StringUtil.split(parser.getAttributeValue(null, "Command"), separator),
												0, 0, 0, 256)
								};
								panel.setDialogStyle(spec);
								continue;
							}
							// 均衡器
							if ("Equalizer".equals(componentId)) {
								// Without PlayerController.equalizerSupported the Equalizer tag is
								// dropped, though its attributes were already read into the spec.
								if (PlayerController.equalizerSupported) {
									// The five color sets run SlideBackground, SlideBorder, Slide,
									// SlideHandle, SlideSelectBackground, while the four sprites
									// put SlideSelectBackground first and then SlideBackground,
									// Slide, SlideHandle; the two index orders differ.
									EqualizerScreen eq = new EqualizerScreen(parser.getAttributeValue(null, "ID"));
									spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "SlideWidth"), 10)
									};
									spec.colors = new int[][] {
											parseColors(
													StringUtil.split(parser.getAttributeValue(null, "SlideBackground"),
															separator), 0xFFFFFF, 0xFFFFFF, 0, 256),
											parseColors(
													StringUtil.split(parser.getAttributeValue(null, "SlideBorder"),
															separator), 0xFFFFFFFF, 0xFFFFFFFF, 0, 256),
											parseColors(
													StringUtil.split(parser.getAttributeValue(null, "Slide"),
															separator), 0xFFFFFF, 0xFFFFFF, 0, 256),
											parseColors(
													StringUtil.split(parser.getAttributeValue(null, "SlideHandle"),
															separator), 0xFFFFFF, 0xFFFFFF, 0, 256),
											parseColors(
													StringUtil.split(parser.getAttributeValue(null,
															"SlideSelectBackground"), separator),
													0xFFFFFF, 0xFFFFFF, 0, 256)
									};
									spec.sprites = new ImageSpec[] {
											parseBitmap(
													StringUtil.split(parser.getAttributeValue(null,
															"SlideSelectBackground"), separator),
													null),
											parseBitmap(
													StringUtil.split(parser.getAttributeValue(null, "SlideBackground"),
															separator),
													null),
											parseBitmap(
													StringUtil.split(parser.getAttributeValue(null, "Slide"),
															separator),
													null),
											parseBitmap(
													StringUtil.split(parser.getAttributeValue(null, "SlideHandle"),
															separator),
													null)
									};
									eq.setSpec(spec);
									panel.addOverlay(eq);
									if (eq.getDescription() != null)
										panel.setProperty(eq.getDescription(), eq);
								}
								continue;
							}
							// 滚动歌词
							if ("LyricShow".equals(componentId)) {
								// 当前滚动歌词的属性
								LyricsScreen lyricView = new LyricsScreen(
										parser.getAttributeValue(null, "ID"));
								// LyricShow: the Highlight colors are in colors[0], params are
								// Style and ItemSpace (both default 0), and the spec is passed
								// through setLyricInfo rather than setSpec.
								spec.colors = new int[][] {
									parseColors(
											StringUtil.split(parser.getAttributeValue(null, "Highlight"),
													separator),
											0xFFFFFF, 0xFFFFFF, 0, 256)
								};
								spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "Style"), 0),
										parseInt(parser.getAttributeValue(null, "ItemSpace"), 0)
								};
								// 同步歌词的可视化信息
								lyricView.setLyricInfo(spec);
								panel.addOverlay(lyricView);
								if (lyricView.getDescription() != null)
									panel.setProperty(lyricView.getDescription(), lyricView);
								// On the panel named "LYRIC" the lyric view is also passed to
								// selectOverlay after being added.
								if ("LYRIC".equals(panel.getDescription())) {
									panel.selectOverlay(lyricView);
								}
								continue;
							}
							// 示波器
							if ("Oscillograph".equals(componentId)) {
								SpectrumBars gSpectro = new SpectrumBars(parser.getAttributeValue(
										null, "ID"));
								// Oscillograph: params are SlideMount (default 18) and SlideWidth
								// (default 5); it is the last branch, so it needs no continue, and
								// its spec goes through setConfig.
								spec.params = new int[] {
										parseInt(parser.getAttributeValue(null, "SlideMount"), 18),
										parseInt(parser.getAttributeValue(null, "SlideWidth"), 5)
								};
								// The background default alpha slot is 255 and the foreground
								// second color defaults to 0; a default alpha is only stored in
								// colors[3] and is never merged into the RGB values.
								spec.colors = new int[][] {
										parseColors(
												StringUtil.split(parser.getAttributeValue(null, "SlideBackground"),
														separator), 0, 0, 0, 255),
										parseColors(
												StringUtil.split(parser.getAttributeValue(null, "SlideForeground"),
														separator), 0xFFFFFF, 0, 0, 256)
								};
								spec.sprites = new ImageSpec[] {
										parseBitmap(
												StringUtil.split(parser.getAttributeValue(null, "SlideBackground"),
														separator),
												null),
										parseBitmap(
												StringUtil.split(parser.getAttributeValue(null, "SlideForeground"),
														separator),
												null)
								};
								gSpectro.setConfig(spec);
								panel.addOverlay(gSpectro);
								if (gSpectro.getDescription() != null)
									panel.setProperty(gSpectro.getDescription(), gSpectro);
							}
						}
						// Panel 成对子面板 (Panel .. /Panel)
						vPanels.addElement(panel);
					} else {
						// The parser still sits on the Panel start tag, so skip drops the disabled
						// or hidden panel together with all its children.
						skip(parser);
					}
				} else {
					// Drops the equalizer panel, with its children, when equalizer support is off.
					skip(parser);
				}
			} else {
				// Non-Panel start tags are skipped whole; end tags and text fall through, because
				// skip ignores them.
				skip(parser);
			}
		}
	}

	/**
	 * 初始化面板中的各项公共属性
	 * 
	 * @param spec
	 * @param parser
	 */
	private void readPanelAttributes(final ItemSpec spec, XmlPullParser parser) {
		spec.label = parser.getAttributeValue(null, "Name");
		// Rect holds up to two "x,y,w,h" rectangles: the first becomes bounds[0] (the widget
		// bounds) and the second bounds[1] (its crop region); further ones are ignored, and
		// unparseable ones become null.
		String[] tokens = StringUtil.split(parser.getAttributeValue(null, "Rect"), separator);
		if (tokens != null) {
			int count = Math.min(tokens.length, 2);
			for (int i = 0; i < count; i++)
				spec.bounds[i] = parseRectangle(tokens[i], null);
		}
		// 背景颜色和图像
		tokens = StringUtil.split(parser.getAttributeValue(null, "Background"), separator);
		// The Background string serves as both bitmap and color source, so a bitmap ID falls back
		// to the 0xFFFFFF color default in the color slots.
		spec.images[0] = parseBitmap(tokens, null);
		spec.palette[1] = parseColors(tokens, 0xFFFFFF, 0xFFFFFF, 0, 256);
		// When a bitmap exists, its transparency replaces the stored alpha in palette[1][3]; any
		// alpha already merged into palette[1][0] by parseColors is left as it is.
		if (spec.images[0] != null)
			spec.palette[1][3] = spec.images[0].getTransparency();
		// Foreground defaults to 0xFF, while Border and Shadow default to 0xFF000000.
		spec.palette[0] = parseColors(StringUtil.split(parser.getAttributeValue(null,
				"Foreground"), separator), 0xFF, 0xFF, 0, 256);
		spec.palette[2] = parseColors(StringUtil.split(parser.getAttributeValue(null,
				"Border"), separator), 0xFF000000, 0xFF000000, 0, 256);
		spec.palette[3] = parseColors(StringUtil.split(parser.getAttributeValue(null,
				"Shadow"), separator), 0xFF000000, 0xFF000000, 0, 256);
		// 是否启用
		spec.visible[0] = parseBoolean(parser.getAttributeValue(null, "Enable"),
				spec.visible[0]);
		// 是否可见
		spec.visible[1] = parseBoolean(parser.getAttributeValue(null, "Visible"),
				spec.visible[1]);
		// 字体
		spec.fontCode = parseInt(parser.getAttributeValue(null, "Font"), 0);
	}

	/**
	 * Fills the spec used by Menu and ListBox tags: four sprites in the order SelectBackground,
	 * ScrollHandle, ScrollButton1, ScrollButton2, and eight color sets whose index order the
	 * readers of this spec depend on.
	 */
	private void readListBoxAttributes(final ItemSpec spec, XmlPullParser parser) {
		spec.sprites = new ImageSpec[] {
				parseBitmap(
						StringUtil.split(parser.getAttributeValue(null, "SelectBackground"), separator),
						null),
				parseBitmap(
						StringUtil.split(parser.getAttributeValue(null, "ScrollHandle"), separator),
						null),
				parseBitmap(
						StringUtil.split(parser.getAttributeValue(null, "ScrollButton1"), separator),
						null),
				parseBitmap(StringUtil.split(parser.getAttributeValue(null, "ScrollButton2"), separator),
						null)
		};
		spec.colors = new int[][] {
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "Highlight"), separator),
						0xFFFFFF, 0xFFFFFF, 0, 256),
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "SelectBackground"), separator),
						0xFFFFFF, 0xFFFFFF, 0, 256),
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "ScrollForeground"), separator),
						0xFFFFFF, 0xFFFFFF, 0, 256),
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "ScrollBackground"), separator),
						0, 0, 0, 256),
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "ScrollBorder"), separator),
						0xFF000000, 0, 0, 256),
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "ScrollShadow"), separator),
						0xFF000000, 0, 0, 256),
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "ScrollButton"), separator),
						0xFF, 0xFF, 0, 256),
				parseColors(
						StringUtil.split(parser.getAttributeValue(null, "ScrollHandle"), separator),
						0xFF00, 0xFF00, 0, 256)
		};
		// Same rule as the panel background: the SelectBackground bitmap's alpha overrides the
		// color alpha in colors[1].
		if (spec.sprites[0] != null)
			spec.colors[1][3] = spec.sprites[0].getTransparency();
		// DrawScrollBar defaults to true.
		spec.options = new boolean[] {
			parseBoolean(parser.getAttributeValue(null, "DrawScrollBar"), true)
		};
		// params: ItemSpace (default 2), ButtonSize1, ButtonSize2 and ScrollStyle (default 0), and
		// SlidePix (default 10).
		spec.params = new int[] {
				parseInt(parser.getAttributeValue(null, "ItemSpace"), 2),
				parseInt(parser.getAttributeValue(null, "ButtonSize1"), 0),
				parseInt(parser.getAttributeValue(null, "ButtonSize2"), 0),
				parseInt(parser.getAttributeValue(null, "ScrollStyle"), 0),
				parseInt(parser.getAttributeValue(null, "SlidePix"), 10)
		};
	}

	/**
	 * Returns null when the attribute is absent or its first token is not a Bitmap ID known from
	 * loadTheme; otherwise it builds a new ImageSpec from the remaining tokens.
	 */
	private ImageSpec parseBitmap(String[] imageInfo, ImageSpec spec) {
		if (imageInfo == null) {
			return null;
		}
		spec = new ImageSpec();
		spec.setImagePath(imageInfo[0] != null ? (String) bitmapPaths.get(imageInfo[0]) : null);
		if (spec.getImagePath() != null) {
			// 透明度与裁剪区域
			if (imageInfo.length > 1) {
				spec.setCropRect(parseRectangle(imageInfo[1], null));
				if (spec.getCropRect() == null) {
					spec.setTransparency(parseInt(imageInfo[1], -1));
					if (spec.getTransparency() < 0) {
						spec.setTransparency(0);
						spec.setFitToSize(parseBoolean(imageInfo[1], false));
					}
				}

				// Token 3 is read as a transparency first and as a fit flag if it is not numeric.
				if (imageInfo.length > 2) {
					spec.setTransparency(parseInt(imageInfo[2], -1));
					if (spec.getTransparency() < 0) {
						spec.setTransparency(0);
						spec.setFitToSize(parseBoolean(imageInfo[2], false));
					}
				}

				if (imageInfo.length > 3)
					spec.setFitToSize(parseBoolean(imageInfo[3], false));
			}
		} else {
			spec = null;
		}
		return spec;
	}

	/**
	 * On a start tag, moves to its matching end tag; on any other event, does nothing.
	 */
	static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must be on a start tag for anything to be skipped; on any other event it
		// stays put.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			return;
		}
		// Counts nesting so that nested tags with the same name do not end the skip early;
		// reaching END_DOCUMENT stops the skip without an error.
		int depth = 1;
		while (depth > 0) {
			switch (parser.next()) {
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.END_DOCUMENT:
					return;
			}
		}
	}

	/**
	 * 将当前配置更改为Boolean
	 * 
	 * @param str
	 * @param defVal
	 */
	private static boolean parseBoolean(String str, boolean defVal) {
		// Accepts only "0"/"1" and "false"/"true" in any case; other strings such as "yes", and
		// null, yield the default.
		if (str != null) {
			if (str.equals("0") || str.toLowerCase().equals("false")) //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			if (str.equals("1") || str.toLowerCase().equals("true")) //$NON-NLS-1$ //$NON-NLS-2$
				return true;
		}
		return defVal;
	}

	/**
	 * 尝试将字符串转为以数字为主的各类进制找
	 * 
	 * @param str
	 * @param defVal
	 */
	private static int parseInt(String str, int defVal) {
		try {
			// A null string throws here, and the catch turns that into the default.
			str = str.trim();
			if (str.startsWith("#")) //$NON-NLS-1$
				return (int) Long.parseLong(str.substring(1), 16);
			if (str.startsWith("0x") || str.startsWith("0X"))//$NON-NLS-1$//$NON-NLS-2$
				return (int) Long.parseLong(str.substring(2), 16);
			return (int) Long.parseLong(str);
		} catch (Exception e) {
		}
		return defVal;
	}

	/**
	 * Returns {color1, color2, color3, alpha}; the third slot starts at 0, and a single color is
	 * copied into the second slot.
	 */
	private int[] parseColors(String colorInfo[], int def1, int def2, int def3, int def4) {
		int colors[] = {
				def1, def2, 0, def4
		};
		if (colorInfo != null) {
			// "颜色1,颜色2,颜色3" 格式
			String tokens[] = StringUtil.split(colorInfo[0], ","); //$NON-NLS-1$
			if (tokens != null) {
				colors[0] = parseInt(tokens[0], def1);
				if (tokens.length > 1) {
					colors[1] = parseInt(tokens[1], def2);
					// 第3个颜色
					if (tokens.length > 2)
						colors[2] = parseInt(tokens[2], 0);
				} else
					colors[1] = colors[0];
			}
			// Alpha
			if (colorInfo.length > 1) {
				// E.g. ["#FF0000,#0000FF", "128"] gives 0x80FF0000, 0x800000FF, 0, 128. An alpha
				// outside 0..255 is stored in colors[3] but is not merged into the colors.
				colors[3] = parseInt(colorInfo[1], def4);
				if (colors[3] >= 0 && colors[3] < 256) {
					// 更新RGB
					int highBit = (colors[3] & 0xFF) << 24;
					// OR only adds bits, so a color that already carries a high byte, such as
					// 0xFF000000, keeps it.
					colors[0] |= highBit;
					colors[1] |= highBit;
				}
			}
		}
		return colors;
	}

	/**
	 * Expects "x,y,w,h", e.g. "10,20,100,30"; a missing comma makes substring throw and yields
	 * null, while non-numeric pieces become 0 instead of failing.
	 */
	private Rect parseRectangle(String str, Rect defVal) {
		try {
			Rect rect = new Rect();
			int point = str.indexOf(',');
			rect.setX(parseInt(str.substring(0, point).trim(), 0));
			str = str.substring(point + 1);

			point = str.indexOf(',');
			rect.setY(parseInt(str.substring(0, point).trim(), 0));
			str = str.substring(point + 1);

			point = str.indexOf(',');
			rect.setWidth(parseInt(str.substring(0, point).trim(), 0));
			rect.setHeight(parseInt(str.substring(point + 1).trim(), 0));
			return rect;
		} catch (Exception e) {
		}
		return null;
	}

	public static Font decodeFont(int code) {
		int face, size, style;
		// 低4位为字号，其次4位为字形，再4位为字体
		switch (code & 15) {
		case 1:
			size = Font.SIZE_MEDIUM;
			break;
		case 2:
			size = Font.SIZE_LARGE;
			break;
		default:
			size = Font.SIZE_SMALL;
			break;
		}
		switch ((code >>= 4) & 15) {
		case 1:
			style = Font.STYLE_BOLD;
			break;
		case 2:
			style = Font.STYLE_UNDERLINED;
			break;
		case 3:
			style = Font.STYLE_ITALIC;
			break;
		default:
			style = Font.STYLE_PLAIN;
			break;
		}
		switch ((code >>= 4) & 15) {
		case 1:
			face = Font.FACE_PROPORTIONAL;
			break;
		case 2:
			face = Font.FACE_SYSTEM;
			break;
		default:
			face = Font.FACE_MONOSPACE;
			break;
		}
		return Font.getFont(face, style, size);
	}

	public static InputStream openStream(String path) {
		InputStream is = null;
		try {
			// "file:" paths go straight to Connector; paths with any other prefix leave the stream
			// null.
			if (path.startsWith("file:")) { //$NON-NLS-1$
				is = Connector.openInputStream(path);
			} else if (path.startsWith("resource:")) { //$NON-NLS-1$
				Class clazz = resourceClass;
				if (clazz == null) {
					try {
						// Loaded by name and cached in resourceClass, so the lookup runs only
						// once.
						clazz = Class.forName("com.lansabex.ttpod.SkinLoader");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					resourceClass = clazz;
				}
				is = clazz.getResourceAsStream(path.substring(path.indexOf(':') + 2));
			}
		} catch (Exception e) {
			// Errors are printed and null is returned, so callers must handle a null stream.
			System.out.println(path);
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 如果面板是空的，则不操作
	 */
	public static void applyPanelToWidget(ItemSpec spec, Component widget) {
		if (spec == null || widget == null) {
			return;
		}
		if (spec != null) {
			// decodeFont reads the packed font code that readPanelAttributes took from the Font
			// attribute.
			widget.setFont(decodeFont(spec.fontCode));
			if (spec.label != null) {
				widget.setTitle(spec.label);
			}
			widget.setEnabled(spec.visible[0]);
			widget.setVisible(spec.visible[1]);
			// Each palette slot uses only its first color; the gradient branch below also uses the
			// second and third.
			widget.setForegroundColor(spec.palette[0][0]);
			widget.setBackgroundColor(spec.palette[1][0]);
			widget.setBorderColor(spec.palette[2][0]);
			widget.setShadowColor(spec.palette[3][0]);
			// Bounds are copied before the image is built, because the fit-to-size branch reads
			// the widget's width and height.
			widget.copyBounds(spec.bounds[0]);
			widget.setCropRegion(spec.bounds[1]);
			if (spec.images[0] != null) {
				if (spec.images[0].isFitToSize()) {
					// Resizes the shared ImageSpec itself, so the last widget it was applied to
					// sets its stored size.
					spec.images[0].setWidth(widget.getWidth());
					spec.images[0].setHeight(widget.getHeight());
				}
				widget.setImage(spec.images[0].buildImage());
				widget.setSourceRegion(spec.images[0].getCropRect());
			}
			// With no bitmap and a positive size, a gradient is built when the two background
			// colors differ; otherwise a solid image is built only when the background's top byte
			// is strictly between 0 and 255, so fully opaque or fully transparent backgrounds get
			// no image.
			if (widget.getImage() == null) {
				if (widget.getWidth() > 0 && widget.getHeight() > 0) {
					if (spec.palette[1][0] != spec.palette[1][1]) {
						widget.setImage(ImageUtils.createGradientImage(widget.getWidth(), widget.getHeight(),
								spec.palette[1][0], spec.palette[1][1], spec.palette[1][2]));
					} else if ((widget.getBackgroundColor() >>> 24 > 0) && (widget.getBackgroundColor() >>> 24 < 255)) {
						widget.setImage(ImageUtils.createSolidImage(widget.getWidth(), widget.getHeight(),
								spec.palette[1][0]));
					}
				}
			}
		}
	}
}
