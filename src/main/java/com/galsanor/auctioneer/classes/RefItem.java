package com.galsanor.auctioneer.classes;

/**
 * Value and display text pair for a reference list; toString returns only the text, so spinners
 * and adapters show the text and not the value.
 */
public class RefItem
{
    private String _value;
    private String _text;

    /**
     * Создание объекта RefItem и установка ему значения value и отображения text
     * @param value
     * @param text
     */
    public RefItem(String value, String text)
    {
        _value = value;
        _text = text;
    }

    /**
     * Создание объекта RefItem с незаданными полями
     */
    public RefItem()
    {}

    public void setText(String text)
    {
        _text = text;
    }

    public void setValue(String value)
    {
        _value = value;
    }

    public String get_text()
    {
        return _text;
    }

    public String get_value()
    {
        return _value;
    }

    @Override
    public String toString(){
        return (this.get_text());
    }

}
