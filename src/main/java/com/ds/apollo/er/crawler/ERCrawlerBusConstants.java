package com.ds.apollo.er.crawler;

import javax.annotation.Nonnull;

/**
 * Vocabulary of the bus messages: order parameters, item types and item attributes.
 */
public final class ERCrawlerBusConstants {

    /**
     * Type of the item carried by an order, sent as the value of the {@link Order.ParameterName#ITEM_TYPE}
     * parameter ({@link #toString()}).
     */
    public enum ItemType {
        /** A data-model class definition. */
        ER_DATA_MODEL_CLASS("er_data_model_class"),
        /** A document made from a record. */
        ER_DOCUMENT("er_document");

        @Nonnull
        private final String value;

        ItemType(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // The bus value differs from name(): ER_DOCUMENT gives "er_document", so senders must
            // use toString() rather than name().
            return value;
        }
    }

    /**
     * Order vocabulary.
     */
    public static final class Order {

        /**
         * Keys of the order parameters.
         */
        public enum ParameterName {
            /** The producer of the order. */
            SOURCE("source"),
            /** The {@link ItemType} of the order item. */
            ITEM_TYPE("item_type");

            @Nonnull
            private final String id;

            ParameterName(final String id) {
                // The id, not the constant name, is the key written into the order, e.g. ITEM_TYPE
                // gives "item_type".
                this.id = id;
            }

            public String getId() {
                return id;
            }
        }

        private Order() {
        }
    }

    /**
     * Item vocabulary.
     */
    public static final class Item {

        /**
         * Names of the special item attributes.
         */
        public enum AttributeName {
            /** The serialized class definition of a data-model class item. */
            CONTENT("content");

            @Nonnull
            private final String id;

            AttributeName(final String id) {
                // Like the order parameters, the attribute is keyed by this id, e.g. CONTENT gives
                // "content".
                this.id = id;
            }

            public String getId() {
                return id;
            }
        }

        private Item() {
        }
    }

    private ERCrawlerBusConstants() {
    }
}
