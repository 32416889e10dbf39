package geso.model;

/**
 * One row of the product picker: the product code, the label shown beside its checkbox and whether
 * it is ticked. Kept in the checkbox's tag.
 */
public class States
{
	private String code = "";
	private String name = "";
	private boolean selected = false;

	public States(String code, String name, boolean selected)
	{
		this.code = code;
		this.name = name;
		this.selected = selected;
	}

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
