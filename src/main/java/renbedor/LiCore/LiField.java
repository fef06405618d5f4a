package renbedor.LiCore;

/**
 * Marker of the field enums (LiFieldPromotion, LiFieldUser...): their toString() is the JSON key and the DB column.
 */
public interface LiField {
}
