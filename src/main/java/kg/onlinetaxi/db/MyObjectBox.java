/*
 * Describes the local ObjectBox database schema and returns a store builder for it. builder()
 * first serialises the model from getModel(), where each buildEntity method adds one entity with
 * its stable ids, unique ids, type codes and flags. It then registers the generated entity-info
 * object for the same five entities. The ids, not the names or the order of calls, tie stored data
 * to an entity or field, so they must agree with the entity classes and with any store already on
 * the device.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
    /**
     * Returns the builder without building it, so the caller can add options before opening the
     * store; the model bytes are fixed before any entity is registered.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Message_.__INSTANCE);
        builder.entity(ClientMessage_.__INSTANCE);
        builder.entity(MyAddresses_.__INSTANCE);
        builder.entity(BalanceHistoryItem_.__INSTANCE);
        builder.entity(Tariff_.__INSTANCE);

        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Entity IDs & UIDs are used to maintain identity between renames
        modelBuilder.lastEntityId(7, 6236846737983231265L);
        // The highest index id in use is 4, on ClientMessage.siteId, and the highest entity id is
        // 7, ClientMessage itself; new entities or indexes must take ids above these. No relations
        // exist, so the last relation id is zero.
        modelBuilder.lastIndexId(4, 5694424890782877536L);
        modelBuilder.lastRelationId(0, 0L);

        // The order of these calls fixes no id, because each entity carries its own explicit id:
        // Message 5, ClientMessage 7, MyAddresses 6, BalanceHistoryItem 4 and Tariff 2.
        buildEntityMessage(modelBuilder);
        buildEntityClientMessage(modelBuilder);
        buildEntityMyAddresses(modelBuilder);
        buildEntityBalanceHistoryItem(modelBuilder);
        buildEntityTariff(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Message");
        // lastPropertyId names the highest property id, here 7 on siteId, even though siteId is
        // declared second; property ids are identities, not positions.
        entityBuilder.id(5, 2926955604449359394L).lastPropertyId(7, 6448200048689870542L);
        // Entity flag 1 lets ObjectBox create objects through the no-argument constructor.
        entityBuilder.flags(1);
        entityBuilder.property("id", 6 /*LONG*/).id(1, 6739878275573398527L).flags(1);
        // Flags 44 are 32 + 8 + 4: unique, indexed and not null.
        entityBuilder.property("siteId", 6 /*LONG*/).id(7, 6448200048689870542L).flags(44).indexId(3, 6417982218313870313L);
        entityBuilder.property("message", 9 /*STRING*/).id(3, 4888289193287550940L);
        entityBuilder.property("fromAdmin", 1 /*BOOLEAN*/).id(4, 7376921711242405064L).flags(4);
        entityBuilder.property("createdAt", 10 /*DATE*/).id(5, 6394292387019216336L);
        entityBuilder.property("read", 1 /*BOOLEAN*/).id(6, 8440152696422487374L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityClientMessage(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ClientMessage");
        entityBuilder.id(7, 6236846737983231265L).lastPropertyId(7, 1090800997030135284L);
        // Flags 3 mark the id property (1) held in a non-primitive type (2), unlike Message.id,
        // which has flag 1 only.
        entityBuilder.property("id", 6 /*LONG*/).id(1, 6156957907788249277L).flags(3);
        // Flags 42 are unique and indexed like Message.siteId, but carry the non-primitive bit 2
        // instead of not-null 4.
        entityBuilder.property("siteId", 6 /*LONG*/).id(2, 6044562708891486368L).flags(42).indexId(4, 5694424890782877536L);
        entityBuilder.property("message", 9 /*STRING*/).id(3, 3916669108946085006L);
        entityBuilder.property("mtype", 9 /*STRING*/).id(4, 8666304236988560390L);
        entityBuilder.property("driverRead", 1 /*BOOLEAN*/).id(5, 1209483968602690646L).flags(4);
        entityBuilder.property("clientRead", 1 /*BOOLEAN*/).id(6, 1907375592970147984L).flags(4);
        entityBuilder.property("createdAt", 10 /*DATE*/).id(7, 1090800997030135284L);
        entityBuilder.entityDone();
    }

    private static void buildEntityMyAddresses(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MyAddresses");
        entityBuilder.id(6, 7886038904004511193L).lastPropertyId(4, 5862317664389781324L);
        entityBuilder.property("id", 6 /*LONG*/).id(1, 5395164724509197905L).flags(3);
        entityBuilder.property("title", 9 /*STRING*/).id(2, 3932867195610670462L);
        entityBuilder.property("lat", 8 /*DOUBLE*/).id(3, 7421485597209218043L).flags(4);
        entityBuilder.property("lon", 8 /*DOUBLE*/).id(4, 5862317664389781324L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityBalanceHistoryItem(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("BalanceHistoryItem");
        entityBuilder.id(4, 5668757162454651701L).lastPropertyId(6, 6242178873228898189L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6 /*LONG*/).id(1, 7790097965519034220L).flags(1);
        // Flag 2 maps status to a non-primitive type, while tariff_id, with flag 4, is a not-null
        // primitive.
        entityBuilder.property("status", 5 /*INT*/).id(2, 7377401248455040473L).flags(2);
        entityBuilder.property("explainText", 9 /*STRING*/).id(3, 8117490565233602935L);
        entityBuilder.property("summ", 9 /*STRING*/).id(4, 6964323425029383825L);
        entityBuilder.property("date", 10 /*DATE*/).id(5, 7824946679709204423L);
        entityBuilder.property("tariff_id", 5 /*INT*/).id(6, 6242178873228898189L).flags(4);
        entityBuilder.entityDone();
    }

    private static void buildEntityTariff(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Tariff");
        // lastPropertyId 11 matches all_driver, the highest property id; title (7) and
        // wait_min_price (8) show that ids need not follow declaration order.
        entityBuilder.id(2, 3802117636877311653L).lastPropertyId(11, 7078667407130460618L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6 /*LONG*/).id(1, 8099817125506431110L).flags(1);
        entityBuilder.property("siteId", 5 /*INT*/).id(2, 6783477049138143256L).flags(44).indexId(1, 4985462329861479347L);
        entityBuilder.property("title", 9 /*STRING*/).id(7, 1053186973070986549L);
        entityBuilder.property("initial_price", /*DOUBLE*/ 8).id(3, 7146645089981522315L).flags(4);
        entityBuilder.property("per_km_price", /*DOUBLE*/ 8).id(4, 519733857117515265L).flags(4);
        entityBuilder.property("wait_min_price", /*DOUBLE*/ 8).id(8, 3196896708652727659L).flags(4);
        entityBuilder.property("per_min_price", /*DOUBLE*/ 8).id(5, 8494003319299869258L).flags(4);
        entityBuilder.property("allowance", /*DOUBLE*/ 8).id(9, 5375369036007563631L).flags(4);
        entityBuilder.property("free_km", /*DOUBLE*/ 8).id(10, 1857028266807701240L).flags(4);
        entityBuilder.property("all_driver", 1 /*BOOLEAN*/).id(11, 7078667407130460618L).flags(4);
        entityBuilder.entityDone();
    }
}
