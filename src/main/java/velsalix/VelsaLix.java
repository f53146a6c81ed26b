/*
 * A LinearLayout that builds a six-digit PIN pad in code. It stacks a title bar with a back
 * button, a divider, a row of six masked cells, a 1–9 grid and a Clear/0/Ok row. Each button gets
 * a negative id, and two click listeners map ids back to digits or functions. Digits collect in
 * inputBuffer, up to six, while inputLength keeps the count and the cells show one masked mark per
 * digit. On Ok with zero or six digits, the PIN goes as JSON through smit.exec. The listener then
 * receives the returned pin_data, or an empty string on failure, and the input is cleared.
 */
package velsalix;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;

import smit.app.lib.Smit;

/**
 * 此类会让上层选取AttributeOption中的属性进行UI配置；选择完后会把上述属性
 * 作为SafeKeyBoard的控件进行UI fileter设计
 * 
 */
public class VelsaLix extends LinearLayout
{
	/**
	 * Passing null for the options makes the three-argument constructor fall back to a default
	 * AttributeOption.
	 */
	public VelsaLix(Context context, Smit smit) {
		this(context, smit, null);
	}

	public VelsaLix(Context context, Smit smit, AttributeOption ao) {
		this(context, smit, ao, 0);
	}

	public VelsaLix(Context context, Smit smit,
			AttributeOption ao, int defStyle) {
		// The view is built entirely in code, so no AttributeSet is passed to LinearLayout.
		super(context, null, defStyle);

		// 会让上层选取AttributeOption中的属性进行UI配置；选择完后会把上述属性
		// 作为SafeKeyBoard的控件进行UI fileter设计
		{
			this.context = context;
			this.rootLayout = this;
			this.inputBuffer = new StringBuffer();
			this.inputLength = 0;

			this.smit = smit;
			// 未传入属性时使用默认属性，但不保存到字段中
			if (ao == null) {
				// AttributeOption is an inner class, so this creation uses the VelsaLix under
				// construction as its enclosing instance. attributeOption stays null in this case.
				ao = new AttributeOption();
			} else {
				this.attributeOption = ao;
			}
		}
		// applyOptions must run first, because applyRootStyle and the create methods read the
		// copied color and size fields. Otherwise they would see int and float zeros.
		this.applyOptions(ao);
		this.applyRootStyle();
		this.buildLayout();
	}	

	/**
	 * Callbacks fired by the back button, by Ok with a complete or empty entry, and by Ok with one
	 * to five digits.
	 */
	public interface OnVelsaLixListener {
		void OnOkButtonPressed(String PinInfo);

		void OnBackButtonPressed();

		void OnWrongPasswdLength();
	}

	/**
	 * Being non-static, it can only be created from a VelsaLix instance, for example outer.new
	 * AttributeOption(). The fields are public so callers can change them before passing the
	 * object in.
	 */
	public class AttributeOption {
		public int numButtonColor = Color.WHITE;
		public int funButtonColor = Color.WHITE;
		public int lineColor = 0xfff0f8ff;
		public int backgroundColor = Color.WHITE;
		public int titleTextColor = Color.BLACK;
		public float titleTextSize = 25.0f;
		public float buttonTextSize = 20;
	};

	private void applyOptions(AttributeOption ao) {
		this.numButtonColor = ao.numButtonColor;
		this.funButtonColor = ao.funButtonColor;
		this.lineColor = ao.lineColor;
		this.backgroundColor = ao.backgroundColor;
		this.titleTextSize = ao.titleTextSize;
		this.titleTextColor = ao.titleTextColor;
		this.buttonTextSize = ao.buttonTextSize;
	}

	/**
	 * addView order is the vertical order on screen. pinCells exists only after createPinRow, and
	 * the click listeners and clearInput rely on it.
	 */
	private final void buildLayout() {
		this.rootLayout.addView(this.createTitleBar());
		this.rootLayout.addView(this.createDivider());
		this.rootLayout.addView(this.createPinRow());
		this.rootLayout.addView(this.createKeypad());
	}

	// 设立键盘界面
	private View createKeypad() {
		// The arrays are sized here before the rows fill them. createFunctionRow reads
		// digitButtonValues[9], so it must run after createNumberRow(7).
		this.digitButtons = new Button[10];
		this.digitButtonValues = new int[10];
		this.functionButtons = new Button[2];
		this.functionButtonIds = new int[2];

		TableLayout keyboardRoot = new TableLayout(this.context);
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 10, 0, 0);
		keyboardRoot.setStretchAllColumns(true);// 每一列都拉伸铺满
		keyboardRoot.setLayoutParams(lp);
		keyboardRoot.setBackgroundColor(this.backgroundColor);

		// 注意对于TableLayout 可以嵌套，不能直接嵌套Linearlayout
		keyboardRoot.addView(this.createNumberRow(1));
		keyboardRoot.addView(this.createNumberRow(4));
		keyboardRoot.addView(this.createNumberRow(7));
		keyboardRoot.addView(this.createFunctionRow());

		return keyboardRoot;
	}

	// 设立Clear、0和确认按钮
	private View createFunctionRow() {
		LinearLayout funRow;
		// A TableRow is a LinearLayout subclass, so it can be held in this variable.
		funRow = new TableRow(this.context);

		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		funRow.setLayoutParams(lp);

		// clear键
		Button fun = new Button(this.context);
		lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(1, 1, 1, 1);

		fun.setBackgroundColor(this.funButtonColor);
		fun.setLayoutParams(lp);
		fun.setText("Clear");
		fun.setTextSize(this.buttonTextSize);
		fun.setOnClickListener(this.functionClickListener);
		// Example: digit 9's id is 9 - 16 = -7, so Clear gets -5 and Ok below gets -6. This keeps
		// all twelve ids distinct: digits -16..-7, Ok -6, Clear -5.
		this.functionButtonIds[1] = this.digitButtonValues[9] + 2;
		fun.setId(this.functionButtonIds[1]);
		this.functionButtons[1] = fun;
		funRow.addView(fun);

		// digit 0
		fun = new Button(this.context);
		lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(1, 1, 1, 1);
		fun.setBackgroundColor(this.numButtonColor);
		fun.setLayoutParams(lp);
		// -16 sits just below digit 1's id of -15, so index 0 still maps to the digit 0 in the
		// digit listener.
		this.digitButtonValues[0] = -1 - 15;
		fun.setText("0");
		fun.setTextSize(this.buttonTextSize);
		fun.setId(this.digitButtonValues[0]);
		fun.setOnClickListener(this.digitClickListener);
		this.digitButtons[0] = fun;
		funRow.addView(fun);

		// Ok键
		fun = new Button(this.context);
		lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(1, 1, 1, 1);
		fun.setBackgroundColor(this.funButtonColor);
		fun.setLayoutParams(lp);
		// Index 0 of functionButtonIds is Ok and index 1 is Clear, and functionClickListener
		// branches on that index.
		this.functionButtonIds[0] = this.digitButtonValues[9] + 1;
		fun.setId(this.functionButtonIds[0]);
		fun.setText("Ok");
		fun.setTextSize(this.buttonTextSize);
		fun.setOnClickListener(this.functionClickListener);
		this.functionButtons[0] = fun;
		funRow.addView(fun);
		return funRow;
	}

	// 设立键盘界面==第一行是1,2,3;之后是456、789
	private View createNumberRow(int start) {
		LinearLayout numRow;
		numRow = new TableRow(this.context);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		numRow.setLayoutParams(lp);
		numRow.setBackgroundColor(this.lineColor);

		// start 1, 4 and 7 give the rows 1-2-3, 4-5-6 and 7-8-9. Each loop index is also the digit
		// and the array slot.
		for (int i = start; i < start + 3; ++i) {
			Button num = new Button(this.context);
			lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			lp.setMargins(1, 1, 1, 1);

			num.setLayoutParams(lp);
			num.setBackgroundColor(this.numButtonColor);

			// 这里给每个按钮一个id,为了识别监听使用
			this.digitButtonValues[i] = i - 16;
			num.setId(this.digitButtonValues[i]);
			num.setText("" + i);
			num.setTextSize(this.buttonTextSize);
			num.setOnClickListener(this.digitClickListener);

			numRow.addView(num);
			this.digitButtons[i] = num;
		}
		return numRow;
	}

	private void clearInput() {
		// The buffer and the counter are reset together, so the six-digit limit and the Ok length
		// check stay in step with the buffer contents.
		this.inputBuffer.setLength(0);
		this.clearPinCells();
		this.inputLength = 0;

	}

	/**
	 * length must not exceed 6, the size of pinCells. digitClickListener only increments below 6,
	 * so the most it passes is 6.
	 */
	private void refreshPinCells(int length) {
		clearPinCells();
		for (int i = 0; i < length; ++i) {
			// Each filled cell gets dotText, and the password transformation renders it as a dot,
			// so the digit itself is never shown.
			this.pinCells[i].setText(VelsaLix.this.dotText);
		}
	}

	private void clearPinCells() {
		for (int i = 0; i < 6; ++i) {
			this.pinCells[i].setText("");
		}
	}

	// 设立密码区域的视图（6个容器视图）；里面是：文本视图
	private View createPinRow() {
		// The row's lineColor background shows through the one-pixel padding and each cell's
		// two-pixel margin, which draws the grid lines between cells.
		LinearLayout pinRow = new LinearLayout(this.context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pinRow.setLayoutParams(lp);
		pinRow.setPadding(1, 1, 1, 1);
		pinRow.setBackgroundColor(this.lineColor);

		this.pinCells = new TextView[6];
		for (int i = 0; i < 6; ++i) {
			pinRow.addView(createPinCell(i));
		}
		return pinRow;
	}

	// 设立密码格子（1/6）视图；里面添加的是：文本视图
	private View createPinCell(int count) {
		LinearLayout subLayout = new LinearLayout(this.context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		subLayout.setOrientation(LinearLayout.HORIZONTAL);
		lp.setMargins(2, 2, 2, 2);
		subLayout.setLayoutParams(lp);
		subLayout.setBackgroundColor(this.backgroundColor);

		TextView pinCell = new TextView(this.context);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		pinCell.setGravity(Gravity.CENTER);
		pinCell.setLayoutParams(lp);
		pinCell.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pinCell.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		pinCell.setTextSize(30.0f);
		this.pinCells[count] = pinCell;
		subLayout.addView(pinCell);
		return subLayout;
	}

	// 设立分割线或者其他
	private View createDivider() {
		LinearLayout div = new LinearLayout(this.context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		lp.setMargins(10, 10, 10, 10);
		div.setLayoutParams(lp);
		div.setBackgroundColor(this.lineColor);
		return div;
	}

	private View createTitleBar() {
		RelativeLayout titleBar = new RelativeLayout(this.context);
		RelativeLayout.LayoutParams fr = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleBar.setLayoutParams(fr);
		titleBar.setBackgroundColor(this.backgroundColor);

		TextView title = new TextView(this.context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(lp);
		title.setTextColor(this.titleTextColor);
		title.setTextSize(this.titleTextSize);
		title.setText("输入密码");
		titleBar.addView(title);

		Button exit = new Button(this.context);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		exit.setLayoutParams(lp);
		exit.setBackground(null);
		exit.setText("<");
		exit.setTextSize(30.0f);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a listener the back button does nothing, and the input is not cleared
				// either.
				if (VelsaLix.this.listener != null) {
					VelsaLix.this.listener.OnBackButtonPressed();
					VelsaLix.this.clearInput();
				}
			}

		});

		titleBar.addView(exit);
		return titleBar;
	}

	private void applyRootStyle() {
		// Vertical orientation makes the four children from buildLayout stack top to bottom.
		this.rootLayout.setOrientation(LinearLayout.VERTICAL);
		this.rootLayout.setPadding(10, 10, 10, 10);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.rootLayout.setLayoutParams(lp);

		this.rootLayout.setBackgroundColor(this.backgroundColor);
	}

	public void setOnVelsaLixListener(OnVelsaLixListener listener) {
		this.listener = listener;
	}

	private OnClickListener functionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The loop finds which of the two function ids was clicked, and the index picks the
			// action.
			for (int i = 0; i < 2; ++i) {
				if (v.getId() == VelsaLix.this.functionButtonIds[i]) {
					if (i == 0) {
						// 密码长度不为空且小于六位时
						if ((VelsaLix.this.inputLength < 6)
								&& (0 != VelsaLix.this.inputLength)) {
							if (VelsaLix.this.listener != null) {
								VelsaLix.this.listener.OnWrongPasswdLength();
							}
						} else {
							// 监控这是完成输入密码并加密
							if (VelsaLix.this.listener != null) {
								String pinData = "";
								try {
									JSONObject jsonReq = new JSONObject();
									jsonReq.put("pin", VelsaLix.this.inputBuffer.toString());
									// The PIN travels as a JSON object with a "pin" field. Any
									// failure here, including bad JSON or a missing key, which
									// makes org.json throw, is caught below.
									String encryptPasswdJsonString = VelsaLix.this.smit.exec(
													16390,
													jsonReq.toString());
									Log.i("VelsaLix","encryptPasswdJsonString received");
									JSONObject jsonRespond = new JSONObject(encryptPasswdJsonString);
									// Only status "00" yields pin_data. Any other status leaves
									// pinData as "".
									if(jsonRespond.getString("status").equals("00")) {
										pinData = jsonRespond.getString("pin_data");
									}
								} catch (Exception e) {
									Log.e("VelsaLix","In try block: "+ e.getLocalizedMessage(),e.getCause());
									e.printStackTrace();
									pinData = "";
								}
								// The listener is always handed a string, empty on failure, and
								// the input is cleared after it returns.
								VelsaLix.this.listener
										.OnOkButtonPressed(pinData);
								VelsaLix.this.clearInput();
							}
						}

					} else if (i == 1) {
						VelsaLix.this.clearInput();
					} else {
						Log.e("VelsaLixDialog",
								"In funOnClickListener: wrong v.getId()");
					}
				}
			}
		}
	};
	private OnClickListener digitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Once six digits are entered, further digit presses are ignored.
			if (VelsaLix.this.inputLength < 6) {
				for (int i = 0; i < 10; ++i) {
					// Matching the clicked id against digitButtonValues turns the button back into
					// its digit, the array index. break stops after the single match.
					if (v.getId() == VelsaLix.this.digitButtonValues[i]) {
						VelsaLix.this.inputBuffer.append("" + i);
						++VelsaLix.this.inputLength;
						clearPinCells();
						VelsaLix.this.refreshPinCells(VelsaLix.this
								.inputLength);
						break;
						
					}
				}
			}
		}
	};

	private int numButtonColor;
	private int funButtonColor;
	private int lineColor;
	private int backgroundColor;

	private float titleTextSize;
	private int titleTextColor;
	private float buttonTextSize;

	/**
	 * The text placed in a filled cell. The password transformation hides its value on screen.
	 */
	private String dotText = "1";
	private Context context;
	private LinearLayout rootLayout;
	private Button[] digitButtons;
	private int[] digitButtonValues;
	private Button[] functionButtons;
	private int[] functionButtonIds;
	private TextView[] pinCells;
	private OnVelsaLixListener listener = null;
	/**
	 * Holds the entered digits as characters. It is reset only by clearInput.
	 */
	private StringBuffer inputBuffer;
	private int inputLength;
	/**
	 * Stays null when the constructor used default options.
	 */
	private AttributeOption attributeOption;
	private Smit smit;
}
