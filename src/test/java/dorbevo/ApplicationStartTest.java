package dorbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;

import dorbevo.config.SpringBootConfig;
import dorbevo.dto.Response;
import dorbevo.dto.Status;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = SpringBootConfig.class, webEnvironment = WebEnvironment.RANDOM_PORT)
public class ApplicationStartTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	public void answersThatItIsRunning() {
		assertEquals("Storage Plugin Is Running",
				rest.getForObject("/pluginregistration/isApplicationRunning", String.class));
	}

	@Test
	public void listsNoArraysFromAnEmptyDatabase() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		Response response = rest.exchange("/discovery", HttpMethod.GET, new HttpEntity<>(headers), Response.class)
				.getBody();
		assertEquals(Status.SUCCESS, response.getStatus());
		assertNull(response.getReturnObject());
	}
}
