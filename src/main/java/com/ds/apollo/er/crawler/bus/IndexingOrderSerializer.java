package com.ds.apollo.er.crawler.bus;

import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.MessageIdGenerator;

/**
 * <p>This class provides facade methods for transforming an order into a proto message.<p>
 */
public class IndexingOrderSerializer {

    /**
     * One visitor and one id generator are shared by all serialize calls on this instance.
     */
    private final IndexingOrderSerializerVisitor visitor = new IndexingOrderSerializerVisitor(new MessageIdGenerator());

    /**
     * Build the bus protobuf message from the order.
     * 
     * @param order the order to transform
     * @return the corresponding BusMessage
     */
    final public BusMessageProtos.Message serialize(IIndexingOrder order) {
	// Double dispatch picks the visitor overload that matches the order's concrete type.
	return order.accept(visitor);
    }
}
