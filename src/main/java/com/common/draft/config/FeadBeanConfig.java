package com.common.draft.config;

import com.common.draft.FeadData;
import com.common.draft.FeadDataImpl;
import com.common.draft.FeadTableManager;
import com.common.draft.dao.FeadDao;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the library in the caller's Spring context, which must hold the caller's
 * SessionFactory bean with FeadLogDdo among its mapped classes.
 */
@Configuration
public class FeadBeanConfig {

    @Bean
    public FeadData feadData() {
        return new FeadDataImpl();
    }

    @Bean
    public FeadDao feadDao() {
        return new FeadDao();
    }

    @Bean
    public FeadTableManager feadTableManager() {
        return new FeadTableManager();
    }
}
