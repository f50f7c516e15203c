/*
 * Wraps a text box so that, while it is empty, it shows hint text in the fs-hint style instead of
 * a value. The focus, blur and key-up handlers keep two flags. hintVisible makes getText return
 * null while the hint fills the box. Changes to empty are reported from key-up to an optional
 * EmptyChangeListener. No hint appears until setHint is called. setText or setValue with null or
 * empty text shows the hint again.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.Widget;

public class HintBox<T extends TextBoxBase> extends Composite implements HasValue<String>
{

	protected T textBox;
	private boolean hintVisible;
	private String hint;

	/**
	 * composite is the widget displayed; textBox is the box edited, which may be the same widget
	 * or one inside it.
	 */
	protected HintBox(Widget composite, T textBox)
	{
		this.textBox = textBox;
		this.textBox.addFocusHandler(new FocusHandler()
		{
			@Override
			public void onFocus(FocusEvent event)
			{
				// Clears the hint for typing but leaves hintVisible true, so getText still returns
				// null until key-up or blur finds text.
				if (hintVisible)
				{
					HintBox.this.textBox.setText("");
					HintBox.this.textBox.removeStyleName("fs-hint");
				}
			}
		});
		this.textBox.addBlurHandler(new BlurHandler()
		{
			@Override
			public void onBlur(BlurEvent event)
			{

				String text = HintBox.this.textBox.getText();
				// The empty flag is not changed here; only key-up, setHint and setText change it.
				if (text.length() == 0)
				{
					showHint();
				} else
				{
					hintVisible = false;
				}
			}
		});
		this.textBox.addKeyUpHandler(new KeyUpHandler()
		{
			@Override
			public void onKeyUp(KeyUpEvent event)
			{
				if (HintBox.this.textBox.getText().length() == 0)
				{
					// The listener fires only on transitions. Example: after setText(""), empty is
					// true. Typing "a" fires false once, more letters fire nothing, and deleting
					// back to nothing fires true.
					if (!empty)
						fireEmptyEvent(true);
				} else
				{
					hintVisible = false;
					if (empty)
						fireEmptyEvent(false);
				}
				onChange();
			}
		});
		initWidget(composite);
	}

	public void setEmptyChangeListener(EmptyChangeListener emptyChangeListener)
	{
		this.emptyChangeListener = emptyChangeListener;
	}

	protected void onChange()
	{
	}

	public void setHint(String hint)
	{
		this.hint = hint;
		textBox.setTitle(hint);
		// The hint is shown only when the box is empty, so text already in it is kept.
		if (textBox.getText() == null || textBox.getText().length() == 0)
		{
			empty = true;
			showHint();
		}
	}

	public T getTextBox()
	{
		return textBox;
	}

	/**
	 * Holds what the listener was last told; it starts false until setHint or setText marks it
	 * empty.
	 */
	private boolean empty;
	private EmptyChangeListener emptyChangeListener;

	public static interface EmptyChangeListener
	{

		public void onChange(boolean empty);
	}

	private void fireEmptyEvent(boolean empty)
	{
		this.empty = empty;
		if (emptyChangeListener != null)
			emptyChangeListener.onChange(empty);
	}

	private void showHint()
	{
		hintVisible = true;
		textBox.addStyleName("fs-hint");
		textBox.setText(hint);
	}

	public String getText()
	{
		if (hintVisible)
		{
			return null;
		}
		return textBox.getText();
	}

	public void setText(String text)
	{
		if (text == null || text.length() == 0)
		{
			empty = true;
			showHint();
		} else
		{
			hintVisible = false;
			textBox.removeStyleName("fs-hint");
			empty = false;
			textBox.setText(text);
		}
	}

	/**
	 * Only getValue and setValue(String) are supported; registering value change handlers or
	 * passing fireEvents throws.
	 */
	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getValue()
	{
		return getText();
	}

	@Override
	public void setValue(String value)
	{
		setText(value);
	}

	@Override
	public void setValue(String value, boolean fireEvents)
	{
		throw new UnsupportedOperationException();
	}
}
