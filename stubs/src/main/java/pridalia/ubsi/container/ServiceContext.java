// Stand-in for the service framework's ServiceContext: the service's name, its Logger and its data folder.
package pridalia.ubsi.container;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import pridalia.ubsi.consumer.Logger;

public class ServiceContext {

	// Null fields are left out, so the class's defaults apply when the file is read back.
	static final ObjectMapper JSON = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	String serviceName;
	File dataFolder;
	Logger logger;

	public ServiceContext(String serviceName, File dataFolder) {
		this.serviceName = serviceName;
		this.dataFolder = dataFolder;
		logger = new Logger(serviceName);
	}

	public String getServiceName() {
		return serviceName;
	}

	public Logger getLogger() {
		return logger;
	}

	//读取数据目录下的JSON文件，不存在时返回null
	public Object readDataFile(String name, Class<?> type) throws Exception {
		File file = new File(dataFolder, name);
		return file.exists() ? JSON.readValue(file, type) : null;
	}

	public void saveDataFile(String name, Object data) throws Exception {
		dataFolder.mkdirs();
		JSON.writerWithDefaultPrettyPrinter().writeValue(new File(dataFolder, name), data);
	}
}
