/*
 * Subscribers switch on getState and must cast getObject to whatever type the poster sent for that
 * state. CommonService, for example, posts COUNTDOWN with an Integer count of seconds.
 */
package com.valtabex.android.common.event;

/**
 * EventBus 事件: 状态 + 数据
 */
public class EventMessage {

    public enum EventState {
        ADDRESS_REFRESH, ADDRESS_SELECTED, ALI_PAY_ERROR, ALI_PAY_SUCCESS, BACK_HOME, COUNTDOWN,
        GENERATE_ORDER_SUCCESS, GO_SHOPPING, HOMEPAGE_REFRESH, LOGIN_SUCCESS, LOGOUT, ON_BACK, ORDER_CREATED,
        ORDER_REFRESH, PAY_SUCCESS, PERSONAL_INFO_REFRESH, PUSH_ORDER, PUSH_SYSTEM, READ_MESSAGE, REGISTERED_OK,
        SHOPPING_CAR_ADD, SHOPPING_CAR_CANCEL_SELECTED, SHOPPING_CAR_QUANTITY, SHOPPING_CAR_REFRESH,
        SHOPPING_CAR_SELECTED, WECHAT_LOGIN_ERR, WECHAT_LOGIN_OK, WECHAT_PAY_ERROR, WECHAT_PAY_SUCCESS
    }

    private final EventState state;
    /**
     * May be null; its runtime type depends on the state, and nothing in this class checks it.
     */
    private final Object object;

    public EventMessage(EventState state, Object object) {
        this.state = state;
        this.object = object;
    }

    public EventState getState() {
        return state;
    }

    public Object getObject() {
        return object;
    }
}
