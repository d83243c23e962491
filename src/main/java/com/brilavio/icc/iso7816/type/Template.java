/*
 * Adds nothing to ImplicitConstructedSequence but a public constructor taking the tag and the span
 * of buffer that holds the element.
 */
package com.brilavio.icc.iso7816.type;

import com.brilavio.icc.asn1.type.BerTag;
import com.brilavio.icc.asn1.type.ImplicitConstructedSequence;

/**
 * An ISO 7816 template: a constructed element whose children its subclass's factory makes.
 */
public class Template extends ImplicitConstructedSequence {

	public Template(BerTag tag, byte[] buffer, int offset, int length) {
		super(tag, buffer, offset, length);
	}
}
