package geso.model;

import java.io.Serializable;

/**
 * A display program (chương trình trưng bày) as the server's "CT" element type. The registration
 * screen maps that type to this class and reads the program rows (PK_SEQ, SCHEME) from the reply
 * itself, so the class carries no fields of its own.
 */
public class Cttrungbay implements Serializable
{
	private static final long serialVersionUID = 1L;
}
