package com.zenderix.router;

/** 各组件对外服务接口的标记 */
public interface RouterService {
}
