/*
 * Converts between ObjectId values and their hex text. format falls back to the base class for any
 * other value, and parse returns a new ObjectId only for trimmed text that ObjectId.isValid
 * accepts.
 */
package t3.utils.docsview.mongodb.editors.logic;

import org.bson.types.ObjectId;

import t3.utils.docsview.editors.logic.EditorLogic;

/**
 * An ObjectId, edited as its 24 hexadecimal digits.
 */
public class EditorLogicObjectId extends EditorLogic {

   @Override
   public String format(Object value) {
      if (value instanceof ObjectId) {
         return ((ObjectId) value).toHexString();
      }
      return super.format(value);
   }

   @Override
   public Object parse(String text) {
      // Null is treated as empty text, which then fails validation.
      String value = null == text ? "" : text.trim();
      if (!ObjectId.isValid(value)) {
         throw new IllegalArgumentException("An ObjectId must have 24 hexadecimal digits");
      }
      return new ObjectId(value);
   }
}
