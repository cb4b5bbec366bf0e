/*
 * Starts the Spring application either as a standalone process through main or inside an external
 * servlet container through configure, with scanning, JPA and property settings taken from the
 * class annotations. main sets the process-wide SSL default before the context is built. Two beans
 * are registered: a RestTemplate built from the auto-configured builder, and a prototype-scoped
 * Response.
 */
package dorbevo.config;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.client.RestTemplate;

import dorbevo.dto.Response;
import dorbevo.vmware.auth.HttpsConnSocketFactory;

/**
 * Component scanning covers all of "dorbevo", while entities and JPA repositories are limited to
 * their own sub-packages.
 */
@SpringBootApplication(scanBasePackages={"dorbevo"})
@EntityScan(basePackages = {"dorbevo.entity"})
@Configuration
@EnableAutoConfiguration
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = "dorbevo.storageRepository")
@PropertySource("classpath:/ProjectProperties.properties")
public class SpringBootConfig extends SpringBootServletInitializer {

    // Used when the application is deployed into an external servlet container; naming this class
    // as the source applies the same annotations as a standalone start.
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(SpringBootConfig.class);
    }

    public static void main(String[] args) throws Exception {
    	// Runs before SpringApplication.run, so whatever default it sets is already in place when
    	// beans are created.
    	HttpsConnSocketFactory.setDefaultSSLSocketFactory();
        SpringApplication.run(SpringBootConfig.class, args);
    }

    @Bean
     public  RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
    
    // Prototype scope gives each injection or lookup its own new Response, so callers never share
    // one mutable status or message.
    @Bean
    @Scope("prototype")
    public Response getResponse() {
    	return new Response();
    }
    
}
